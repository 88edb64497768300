package com.talnemex.mvp.tasks

import rx.Subscription

/**
 * Cancels an Rx task by unsubscribing from it.
 */
class RxCancellationToken(private val subscription: Subscription) : TaskCancellationToken {
    override fun cancel() {
        if (!subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }
}
