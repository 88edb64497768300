package com.talnemex.libcommonutils.managers.base;

import android.content.BroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * A receiver of a system property's change broadcasts that keeps the callbacks to tell of it.
 * Subclasses notify while holding the lock of {@link #mCallbacks}.
 */
public abstract class BaseSystemPropertyChangeReceiver<C> extends BroadcastReceiver {

    protected final List<C> mCallbacks = new ArrayList<>();

    /**
     * A callback already added is not added twice.
     */
    public void addCallback(final C callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void removeCallback(final C callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }
}
