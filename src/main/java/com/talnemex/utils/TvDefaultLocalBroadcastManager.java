/*
 * Gives a single process-wide instance that forwards receiver registration, broadcasts and
 * unregistration to the support library's LocalBroadcastManager, which delivers only within this
 * app process. The instance is created lazily under LOCK from the application context. The flags
 * passed at registration are ignored.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Default implementation for {@link TvLocalBroadcastManager} based on {@link LocalBroadcastManager}.
 */
public class TvDefaultLocalBroadcastManager extends TvLocalBroadcastManager {

    private static final Object LOCK = new Object();

    /**
     * Typed as the base class, so callers depend only on TvLocalBroadcastManager.
     */
    private static TvLocalBroadcastManager sInstance;

    private LocalBroadcastManager mBroadcastManager;

    @SuppressWarnings("deprecation")
    private TvDefaultLocalBroadcastManager(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Only the first caller's context is used, and only as its application context, so the
     * singleton never holds an Activity.
     */
    public static TvLocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new TvDefaultLocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
        // Registration ignores flags and behaves exactly like the two-argument overload.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // LocalBroadcastManager queues the intent and delivers it later on the main thread, not
        // during this call.
        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        mBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        mBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void unregisterReceiver(List<BroadcastReceiver> receivers) {
        // Each receiver is unregistered in list order through the single-receiver method.
        for (BroadcastReceiver receiver : receivers) {
            unregisterReceiver(receiver);
        }
    }
}
