/*
 * Collects RxJava subscriptions so they can all be ended together. cleanup() unsubscribes and
 * removes every collected subscription through CompositeSubscription.clear(), which leaves the
 * queue usable for further enqueue calls.
 */
package com.talnemex.utils;

import androidx.annotation.NonNull;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SubscriptionsQueue {

    private final CompositeSubscription composite = new CompositeSubscription();

    public void cleanup() {
        composite.clear();
    }

    public void enqueue(@NonNull Subscription subscription) {
        composite.add(subscription);
    }

}
