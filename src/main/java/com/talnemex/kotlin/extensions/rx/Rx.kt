/*
 * Turns plain lambdas into lazy `Completable` and `Single` sources. The task runs again for every
 * subscription. Any `Throwable` it throws is sent to `onError` rather than escaping the subscribe
 * call.
 */
package com.talnemex.kotlin.extensions.rx

import rx.Completable
import rx.Single

object Rx {

    fun completable(task: () -> Unit): Completable {
        return Completable.create { emitter ->
            try {
                task()
                emitter.onCompleted()
            } catch (error: Throwable) {
                emitter.onError(error)
            }
        }
    }

    fun <T> single(task: () -> T): Single<T> {
        return Single.create { emitter ->
            try {
                // If `task` throws, `onSuccess` is never reached, so a subscriber gets either the
                // value or the error, never both.
                emitter.onSuccess(task())
            } catch (error: Throwable) {
                emitter.onError(error)
            }
        }
    }
}
