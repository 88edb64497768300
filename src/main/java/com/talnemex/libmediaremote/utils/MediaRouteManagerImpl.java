/*
 * A lazily created singleton that combines up to three route backends (Cast, remote display and
 * DIAL), each created in init only when its boolean resource is set. Connection queries and the
 * merged route selector look only at the backends that exist, so with none of them present every
 * connection check reports false or TYPE_NONE. init also stores the control activity class that
 * startControlActivity later opens with the media info, start point and start flag.
 */
package com.talnemex.libmediaremote.utils;

import android.content.Context;
import android.content.Intent;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.talnemex.libdial.DialManager;
import com.talnemex.libmediaremote.fragments.RemoteDisplayManager;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.tv5.cast.MediaRouteManager;
import com.talnemex.utils.LogTv;

public class MediaRouteManagerImpl implements MediaRouteManager {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CHROMECAST = 1;
    public static final int TYPE_REMOTE_DISPLAY = 2;
    public static final int TYPE_DIAL = 3;

    private static MediaRouteManagerImpl sInstance = null;

    /**
     * Only the empty instance is created here; backends and the control activity come from init.
     */
    public static MediaRouteManagerImpl getInstance() {
        if (sInstance == null)
            sInstance = new MediaRouteManagerImpl();
        return sInstance;
    }

    private VideoCastManager mChromecast;
    private RemoteDisplayManager mRemoteDisplay;
    private DialManager mDial;
    private Class<?> mControlActivity;

    /**
     * When more than one backend is connected, DIAL wins over remote display, which wins over
     * Chromecast.
     */
    @Override
    public int getConnectionType() {
        if (mDial != null && mDial.isConnected())
            return TYPE_DIAL;
        if (mRemoteDisplay != null && mRemoteDisplay.isConnected())
            return TYPE_REMOTE_DISPLAY;
        if (isChromecastConnected())
            return TYPE_CHROMECAST;
        return TYPE_NONE;
    }

    /**
     * Merges the selectors of the backends that exist; with none of them present the built
     * selector is empty.
     */
    public MediaRouteSelector getMediaRouteSelector() {
        final MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        if (mChromecast != null)
            builder.addSelector(mChromecast.getMediaRouteSelector());
        if (mRemoteDisplay != null)
            builder.addSelector(mRemoteDisplay.getMediaRouteSelector());
        if (mDial != null)
            builder.addSelector(mDial.getMediaRouteSelector());
        return builder.build();
    }

    public boolean hasManagers() {
        return mChromecast != null || mRemoteDisplay != null || mDial != null;
    }

    /**
     * The control activity is stored and the connection helper installed before any backend is
     * created, whatever the resource flags say.
     */
    public void init(Context context, Class<?> controlActivity) {
        mControlActivity = controlActivity;
        MediaRouteConnectionHelperImpl.init();
        if (context.getResources().getBoolean(R.bool.chromecast_enabled)) {
            final boolean capturePreferencesEnabled = context.getResources().getBoolean(R.bool.capture_preferences_enabled);
            mChromecast = VideoCastManager.initialize(context, context.getString(R.string.chromecast_app_id), controlActivity, null);
            // Bits 0xe are always set, 16 is added when capture preferences are on, and 1 is added
            // when logging is on. For example, capture on with logging off gives 14 | 16 = 30, and
            // turning logging on gives 31.
            int features = 0;
            features |= 0xe | (capturePreferencesEnabled ? 16 : 0);
            if (LogTv.isLogEnabled())
                features |= 1;
            mChromecast.enableFeatures(features);
            mChromecast.setStopOnDisconnect(false);
        }
        if(context.getResources().getBoolean(R.bool.remote_display_enabled)) {
            mRemoteDisplay = RemoteDisplayManager.initialize();
        }
        if(context.getResources().getBoolean(R.bool.dial_enabled)) {
            mDial = DialManager.getInstance();
        }
    }

    @Override
    public boolean isChromecastConnected() {
        return mChromecast != null && mChromecast.isConnected();
    }

    /**
     * True when any one backend is connected; getConnectionType tells which one.
     */
    @Override
    public boolean isConnected() {
        return isChromecastConnected()
                || (mRemoteDisplay != null && mRemoteDisplay.isConnected())
                || (mDial != null && mDial.isConnected());
    }

    /**
     * Opens the class passed to init, with the extras "media" (the converted MediaInfo),
     * "startPoint" and "shouldStart".
     */
    public void startControlActivity(Context context, MediaInfo info, int position, boolean shouldStart) {
        Intent intent = new Intent(context, mControlActivity);
        intent.putExtra("media", Utils.fromMediaInfo(info));
        intent.putExtra("startPoint", position);
        intent.putExtra("shouldStart", shouldStart);
        context.startActivity(intent);
    }
}
