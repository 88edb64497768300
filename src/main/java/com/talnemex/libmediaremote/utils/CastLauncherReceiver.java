/*
 * Turns a broadcast into a remote control screen on the last started activity, but only while some
 * media route is connected and the subclass can build MediaInfo from the intent. If the Cast
 * manager reports remote media that is not idle and has the same custom-data "id", and a target
 * activity is configured, it hands over to that activity instead of starting a new control
 * session. Every other case goes through startControlActivity, which by default forwards to the
 * MediaRouteManagerImpl singleton. Subclasses supply getMediaInfo and may override the launch
 * hook.
 */
package com.talnemex.libmediaremote.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver which calls startControlActivity method of
 * {@link MediaRouteManagerImpl}
 */

public abstract class CastLauncherReceiver extends BroadcastReceiver {

    /**
     * onReceive does not check this action itself; matching it is left to however the receiver is
     * registered.
     */
    public static final String ACTION = "CastLauncherRecieverAction";

    private static final String TAG = "CastLauncherReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no started activity there is nothing to launch from, so the broadcast is ignored.
        Activity activity = LastStartedActivityLink.getActivity();
        if(activity == null) return;

        // Stays null when the API flag is off or getInstance throws. remoteMediaInformation is
        // only filled when this is non-null and connected, so the manager calls made later under
        // that check cannot see null.
        VideoCastManager manager = null;
        if (ApiHelper.HAS_CAST_MANAGER) {
            try {
                manager = VideoCastManager.getInstance(context);
            } catch (CastException e) {
                e.printStackTrace();
            }
        }
        // Checks every backend (Cast, remote display, DIAL), not only Cast.
        if (MediaRouteManagerImpl.getInstance().isConnected()) {
            MediaInfo mediaInfo = getMediaInfo(intent);
            MediaInfo remoteMediaInformation = null;
            if (manager != null && manager.isConnected()) {
                try {
                    remoteMediaInformation = manager.getRemoteMediaInformation();
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    e.printStackTrace();
                }
            }

            if (mediaInfo != null) {
                // Aborting stops lower-priority receivers of an ordered broadcast from handling it
                // too, and the intent's action is overwritten right after.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
                intent.setAction("");
                // Live streams always start at 0; other streams use the "timestamp" extra, which
                // defaults to 0. For example, timestamp 90000 gives 90000 for a non-live stream
                // and 0 for a live one.
                int position = mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? 0 : intent.getIntExtra("timestamp", 0);
                // The saved text track style is applied only when there is at least one track and
                // a manager to read it from.
                if ((mediaInfo.getMediaTracks() != null) && !mediaInfo.getMediaTracks().isEmpty() && manager != null) {
                    mediaInfo.setTextTrackStyle(manager.getTracksPreferenceManager().getTextTrackStyle());
                }

                // Reusing the running session needs remote media to be present and the remote
                // player to be in a state other than idle.
                if (remoteMediaInformation != null && manager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE) {
                    // A missing "id" key or a JSON error leaves the id null, which sends control
                    // to the new-session branch.
                    String remoteId = null;
                    JSONObject remoteJsonObject = remoteMediaInformation.getCustomData();
                    if (remoteJsonObject != null && remoteJsonObject.has("id")) {
                        try {
                            remoteId = remoteJsonObject.getString("id");
                        } catch (JSONException e) {
                            LogTv.e(this, e);
                        }
                    }

                    String curId = null;
                    JSONObject jsonObject = mediaInfo.getCustomData();
                    if (jsonObject != null && jsonObject.has("id")) {
                        try {
                            curId = jsonObject.getString("id");
                        } catch (JSONException e) {
                            LogTv.e(this, e);
                        }
                    }

                    // Both ids must exist and be equal. Network errors during the handover are
                    // only logged, and no control activity is started after them.
                    if (remoteId != null && curId != null && curId.equals(remoteId) && manager.getTargetActivity() != null) {
                        try {
                            manager.onTargetActivityInvoked(activity);
                        } catch (TransientNetworkDisconnectionException e) {
                            Log.e(TAG, "Failed to start the target activity due to network issues", e);
                        } catch (NoConnectionException e) {
                            Log.e(TAG, "Failed to start the target activity due to network issues", e);
                        }
                    } else {
                        startControlActivity(activity, mediaInfo, position, true);
                    }
                } else {
                    startControlActivity(activity, mediaInfo, position, true);
                }
            }
        }
    }

    /**
     * onReceive always passes true for shouldStart.
     */
    protected void startControlActivity(Activity activity, MediaInfo info, int position, boolean shouldStart) {
        MediaRouteManagerImpl.getInstance().startControlActivity(activity, info, position, shouldStart);
    }

    /**
     * Returning null makes onReceive ignore the broadcast, without aborting it.
     */
    protected abstract MediaInfo getMediaInfo(Intent intent);
}
