/*
 * Bridges RxJava 1 types to Kotlin coroutines and adds helpers for conditional errors, delayed
 * retries, subscribing and zipping. The await functions and toFlow subscribe through subscribeBy
 * or a Subscriber, and they unsubscribe when the coroutine is cancelled or the channel closes, so
 * the Rx work stops once the consumer stops waiting.
 */
package com.talnemex.kotlin.extensions.rx

import com.talnemex.utils.LogTv
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.sendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowViaChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscriber

/**
 * Any element that matches condition is thrown inside map, which Rx routes to onError as a
 * RuntimeException with no message.
 */
fun <T> Observable<T>.errorWhen(condition: (T) -> Boolean): Observable<T> = map {
    if (condition(it)) throw RuntimeException() else it
}

fun <T> Single<T>.errorWhen(condition: (T) -> Boolean): Single<T> = map {
    if (condition(it)) throw RuntimeException() else it
}

/**
 * Passing onError explicitly replaces the logging default of subscribeBy, so the error resumes the
 * coroutine instead of only being logged.
 */
suspend fun <T> Single<T>.await() = suspendCancellableCoroutine<T> { cont ->
    val subscription = subscribeBy(onSuccess = {
        cont.resume(it)
    }, onError = {
        cont.resumeWithException(it)
    })

    // Cancelling the awaiting coroutine unsubscribes, which stops the upstream work.
    cont.invokeOnCancellation {
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }
}

suspend fun Completable.await() = suspendCancellableCoroutine<Unit> { cont ->
    val subscription = subscribeBy(
        onComplete = {
            cont.resume(Unit)
        }, onError = {
            cont.resumeWithException(it)
        }
    )

    cont.invokeOnCancellation {
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }
}

fun <T> Observable<T>.retryDelayedOrWhenCondition(
    maxRetries: Int,
    retryDelayMillis: Int,
    retryCondition: (Throwable) -> Boolean
): Observable<T> = retryWhen { attempts ->
    var retryCount = 0
    attempts.flatMap {
        // Retries while the count is below maxRetries or retryCondition(error) holds. With
        // maxRetries = 3, the first two errors are retried after the delay and the third fails,
        // unless retryCondition(error) is true, which keeps retrying with no limit.
        retryCount++
        if (retryCount < maxRetries || retryCondition(it)) {
            Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
        } else {
            Observable.error(it)
        }
    }
}

fun <T> Single<T>.retryDelayedWhenCondition(
    maxRetries: Int,
    retryDelayMillis: Int,
    retryCondition: (Throwable) -> Boolean
): Single<T> = retryWhen { attempts ->
    var retryCount = 0
    // Only errors that match retryCondition are retried. With maxRetries = 3, two matching errors
    // are retried after the delay and the third is emitted. A non-matching error fails at once.
    attempts.flatMap {
        if (retryCondition(it)) {
            retryCount++
            if (retryCount < maxRetries) {
                Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
            } else {
                Observable.error(it)
            }
        } else {
            Observable.error(it)
        }
    }
}

/**
 * Shares the underlying task and starts an extra subscription on subscribe,
 * so the task keeps running after the returned Completable is unsubscribed.
 */
fun Completable.keepAliveWhenUnsubscribed(): Completable =
        toObservable<Any?>().share().let { task ->
            task.toCompletable().doOnSubscribe {
                // onErrorReturn makes this handler-less subscription end quietly on error, while
                // it keeps share() connected after the caller unsubscribes.
                task.onErrorReturn { null }.subscribe()
            }
        }

fun <T> Observable<T>.toFlow(): Flow<T> = flowViaChannel { channel ->
    val subscription = subscribe(object : Subscriber<T>() {
        override fun onCompleted() {
            channel.close()
        }

        override fun onNext(t: T) {
            // sendBlocking blocks the emitting Rx thread until the channel accepts the item.
            channel.sendBlocking(t)
        }

        override fun onError(e: Throwable?) {
            channel.close(e)
        }
    })
    // Whenever the channel closes, including when collection stops, the source subscription is
    // released.
    channel.invokeOnClose {
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }
}

/**
 * The default onError logs through LogTv.e with this as the source, so errors are never left
 * without a handler.
 */
fun Completable.subscribeBy(onError: (Throwable) -> Unit = {LogTv.e(this, it) }, onComplete: () -> Unit) =
        subscribe(onComplete, onError)

fun <T> Single<T>.subscribeBy(onError: (Throwable) -> Unit = {LogTv.e(this, it) }, onSuccess: (T) -> Unit) =
        subscribe(onSuccess, onError)

fun <T> Observable<T>.subscribeBy(onError: (Throwable) -> Unit = {LogTv.e(this, it) }, onNext: (T) -> Unit) =
        subscribe(onNext, onError)

/**
 * An empty list returns an empty list directly. Otherwise zip hands results over as an array in
 * list order, and each one is cast back to T.
 */
fun <T> List<Single<T>>.zipSingles(): Single<List<T>> = if (isEmpty()) {
    Single.just(emptyList())
} else {
    Single.zip(this) { array -> array.map { it as T } }
}
