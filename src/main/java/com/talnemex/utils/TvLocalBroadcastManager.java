package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

/**
 * The application's in-process broadcast bus. One implementation is installed at start with
 * {@link #init(TvLocalBroadcastManager)} and reached everywhere through {@link #getInstance()}.
 */
public abstract class TvLocalBroadcastManager {

    private static volatile TvLocalBroadcastManager sInstance;

    /**
     * Installs the global instance; a later call replaces it.
     */
    public static void init(final TvLocalBroadcastManager manager) {
        sInstance = manager;
    }

    /**
     * @throws IllegalStateException before {@link #init(TvLocalBroadcastManager)}
     */
    public static TvLocalBroadcastManager getInstance() {
        final TvLocalBroadcastManager manager = sInstance;
        if (manager == null) {
            throw new IllegalStateException("TvLocalBroadcastManager is not initialized");
        }
        return manager;
    }

    /**
     * Like {@link #getInstance()}, but null before initialization.
     */
    public static TvLocalBroadcastManager getInstanceSilent() {
        return sInstance;
    }

    public abstract void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter);

    /**
     * Registers with the given priority (the ordered implementation) or flags (the default one).
     */
    public abstract void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter, int priority);

    public abstract void sendBroadcast(Intent intent);

    public abstract void unregisterReceiver(BroadcastReceiver receiver);

    public abstract void unregisterReceiver(List<BroadcastReceiver> receivers);
}
