/*
 * Base dialog fragment that hands every Rx subscription a subclass starts to a shared queue, and
 * cleans that queue up when the fragment detaches.
 */
package com.talnemex.utils.dialogs;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.talnemex.utils.SubscriptionsQueue;

import rx.Subscription;

public abstract class BaseDialog extends DialogFragment {

    private final SubscriptionsQueue subscriptionsQueue = new SubscriptionsQueue();

    @Override
    public void onDetach() {
        subscriptionsQueue.cleanup();
        super.onDetach();
    }

    protected void subscribeTo(@NonNull Subscription subscription) {
        subscriptionsQueue.enqueue(subscription);
    }
}
