/*
 * Player event listener whose onError builds an intent from the error codes, the custom
 * notification action and the context, then sends it through the shared local broadcast manager.
 * Subclasses can change delivery by overriding sendLocalBroadcast, and can use the protected
 * context.
 */
package com.talnemex.tv5.utils;

import android.content.Context;
import android.content.Intent;

import com.talnemex.libmediaplayercommon.base.player.utils.TalneMexMediaPlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.utils.TvLocalBroadcastManager;

/**
 * Turns player errors into local broadcasts with ACTION_CUSTOM_NOTIFICATION. Info events go only
 * to TalneMexMediaPlayerUtils.makeInfo.
 */
public class PlayerErrorsHandler extends AbstractMediaPlayerEventsListener {
    protected final Context mContext;
    private final TvLocalBroadcastManager mBroadcast;

    public PlayerErrorsHandler(final Context context) {
        mContext = context;
        // The broadcast manager is obtained once, at construction.
        mBroadcast = TvLocalBroadcastManager.getInstance();
    }

    @Override
    public void onError(int what, int extra) {
        final Intent intent = TalneMexMediaPlayerUtils.makeErrorIntent(what, extra, ApplicationInit.ACTION_CUSTOM_NOTIFICATION, mContext);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onInfo(int errorCode, int extra) {
        TalneMexMediaPlayerUtils.makeInfo(errorCode, extra);
    }

    protected void sendLocalBroadcast(final Intent intent) {
        // A null intent is skipped, so onError may send nothing.
        if (intent != null) {
            mBroadcast.sendBroadcast(intent);
        }
    }
}
