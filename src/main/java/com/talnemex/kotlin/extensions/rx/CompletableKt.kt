/*
 * Wraps a blocking action in a `Completable` that completes when the action returns and sends
 * anything it throws to `onError`.
 */
package com.talnemex.kotlin.extensions.rx

import rx.Completable

@Deprecated(message = "use Rx.completable")
object CompletableKt {

    fun createBy(creator: () -> Unit): Completable {
        return Completable.create { emitter ->
            try {
                creator()
                emitter.onCompleted()
            } catch (t: Throwable) {
                emitter.onError(t)
            }
        }
    }
}
