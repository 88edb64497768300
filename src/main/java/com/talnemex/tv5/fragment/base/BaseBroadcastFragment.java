/*
 * Base for fragments whose local broadcast receivers are active only while the fragment is
 * resumed. registerLocalReciever records a filter and receiver pair and registers it at once if
 * the fragment is already resumed. onResume registers all recorded pairs and onPause unregisters
 * them, so the list decides what is live after each pause and resume. send posts a bundle as a
 * local broadcast with the same action string that BaseBehaveFragment uses for URL requests.
 */
package com.talnemex.tv5.fragment.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBroadcastFragment extends BaseFragment {
    private final List<BroadcastAction> mActions = new ArrayList<>();

    @Override
    public void onPause() {
        for (BroadcastAction action : mActions) {
            // Receivers are removed before the superclass pause runs.
            mLocalBroadcast.unregisterReceiver(action.mReciever);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (BroadcastAction action : mActions) {
            mLocalBroadcast.registerReceiver(action.mReciever, action.mFilter);
        }
    }

    protected void send(final Bundle extras) {
        // Null extras send nothing; all keys of the bundle are copied onto the intent.
        if (extras != null) {
            final String action = ".page_send_url";
            final Intent intent = new Intent(action);
            intent.putExtras(extras);

            mLocalBroadcast.sendBroadcast(intent);
        }
    }

    protected void registerLocalReciever(final IntentFilter filter, final BroadcastReceiver receiver) {
        final BroadcastAction action = new BroadcastAction(filter, receiver);
        mActions.add(action);
        // Without this, a receiver added while resumed would wait for the next onResume.
        if (isResumed()) {
            mLocalBroadcast.registerReceiver(action.mReciever, action.mFilter);
        }
    }

    protected void unregisterLocalReciever(final BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        // Matching is by receiver only, so the filter can be null here.
        final BroadcastAction action = new BroadcastAction(null, receiver);
        // Dropping it from the list keeps the next onResume from registering it again.
        mActions.remove(action);
        // mLocalBroadcast is only set in BaseFragment.onAttach, so it can still be null here.
        final TvLocalBroadcastManager reference = mLocalBroadcast;
        if (reference != null) {
            reference.unregisterReceiver(receiver);
        }
    }

    /**
     * Equality and hash use the receiver only; unlike the copy in BaseBehaveFragmentBroadcast,
     * instanceof also accepts subclasses.
     */
    private static class BroadcastAction {
        public final IntentFilter mFilter;
        public final BroadcastReceiver mReciever;

        public BroadcastAction(final IntentFilter filter, final BroadcastReceiver reciever) {
            mFilter = filter;
            mReciever = reciever;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!(o instanceof BroadcastAction)) {
                return false;
            }
            BroadcastAction other = (BroadcastAction) o;

            if (mReciever == null) {
                if (other.mReciever != null) {
                    return false;
                }
            } else if (!mReciever.equals(other.mReciever)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mReciever == null) ? 0 : mReciever.hashCode());
            return result;
        }
    }
}
