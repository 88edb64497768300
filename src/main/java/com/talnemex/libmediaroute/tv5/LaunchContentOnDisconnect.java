/*
 * Shows the app's content page for whatever the Cast receiver was playing when casting ends: on
 * session disconnect, when a watched live stream goes idle, or when the cast controller activity
 * finishes. It counts started activities through the lifecycle callbacks. When the controller
 * activity finishes while at most one activity stays started, it posts a delayed runnable, and any
 * activity resume cancels it. It registers as a cast consumer on construction and on each
 * foreground, and unregisters on background. Content-page requests and the main-launch request go
 * out as local broadcasts built from the receiver media's custom data.
 */
package com.talnemex.libmediaroute.tv5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

import java.util.Locale;

import org.json.JSONObject;

public class LaunchContentOnDisconnect extends AbstractActivityLifecycleCallbacks
        implements IVideoCastConsumer, ForegroundBackgroundSwitchHandler.Callback {

    private static final String TAG = LogTv.getClassName(LaunchContentOnDisconnect.class);

    private final Context mContext;
    private final Handler mHandler;
    private VideoCastManager mManager;
    /**
     * Started-minus-stopped activity count, seeded from ForegroundBackgroundSwitchHandler at
     * construction and then moved by onActivityStarted and onActivityStopped.
     */
    private int mLaunchedActivityCount;
    /**
     * Set once the receiver reports a playing live stream, and cleared when that playback later
     * goes idle, so each live playback triggers at most one content-page request from status
     * updates.
     */
    private boolean isAlreadyPlayed = false;


    public LaunchContentOnDisconnect(Context context) {
        mContext = context;
        // The no-argument Handler binds to the constructing thread's Looper, so construction must
        // run on a thread that has one, and the delayed runnable runs there.
        mHandler = new Handler();

        registerConsumer();
        mLaunchedActivityCount = ForegroundBackgroundSwitchHandler.getInstance().getLaunchedActivityCount();
    }


    /**
     * Lazily fetches the shared manager. If getInstance throws CastException, it logs the error
     * and returns null, and the next call tries again, so callers must check for null.
     */
    private VideoCastManager getManager() {
        if (mManager == null) {
            try {
                mManager = VideoCastManager.getInstance(mContext);
            } catch (CastException e) {
                LogTv.e(this, e);
            }
        }
        return mManager;
    }

    private static void launchMainActivity() {
        final Intent intent = new Intent(ApplicationInit.INTENT_LAUNCH_MAIN);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        mLaunchedActivityCount += 1;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Resuming any activity cancels a pending main-screen launch, so an activity that comes up
        // within the delay is not replaced.
        mHandler.removeCallbacks(mainLaunchActivityRunnable);
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        mLaunchedActivityCount -= 1;
        // Example: the controller over one other activity gives a count of 2. The controller
        // finishing and stopping drops it to 1, which passes the check and schedules the launch.
        if (activity.isFinishing()
                && mLaunchedActivityCount <= 1
                && activity instanceof TvVideoCastControllerActivity) {
            // The 150 ms delay leaves a window in which a following onActivityResumed can remove
            // the runnable.
            mHandler.postDelayed(mainLaunchActivityRunnable, 150);
        }
    }

    private final Runnable mainLaunchActivityRunnable = new Runnable() {
        @Override
        public void run() {
            launchMainActivity();
            // The main screen is requested first, then the content page for the receiver's media,
            // so the page broadcast follows the launch broadcast.
            requestContentPage(mManager);
        }
    };

    @Override
    public void onApplicationConnected(ApplicationMetadata applicationMetadata, String s, boolean b) {
        LogTv.d(this, applicationMetadata);
    }

    @Override
    public boolean onApplicationConnectionFailed(int i) {
        return false;
    }

    @Override
    public void onApplicationDisconnected(int i) {

    }

    @Override
    public void onApplicationStatusChanged(String s) {

    }

    @Override
    public void onApplicationStopFailed(int i) {
    }

    @Override
    public void onBackground() {
        unregisterConsumer();
    }

    @Override
    public void onCastAvailabilityChanged(boolean b) {
        // Only a change to available is reported, and losing availability sends nothing.
        if (b) {
            Analytics.sendAction("chromecast", "show", "", 0L);
        }
    }

    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo routeInfo) {

    }

    @Override
    public void onConnected() {
        Analytics.sendAction("chromecast", "Connect", "", 0L);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public boolean onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Analytics.sendAction("chromecast", "Error", "", 0L);

        return false;
    }

    @Override
    public void onDisconnected() {
        // Opens the content page for the media still known to the manager at the moment the
        // session drops.
        requestContentPage(mManager);
    }

    @Override
    public void onReconnectionStatusChanged(int i) {
        LogTv.d("Chromecast", "action connect. status -  ", i);

    }

    @Override
    public void onDeviceSelected(CastDevice castDevice) {

    }

    @Override
    public void onConnectivityRecovered() {

    }

    @Override
    public void onUiVisibilityChanged(boolean b) {

    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        // Connection exceptions are swallowed, leaving isAlreadyPlayed unchanged until the next
        // status update.
        try {
            // playback status 2 = playing, 1 = idle
            if (mManager.getPlaybackStatus() == 2 && mManager.isRemoteStreamLive()) {
                isAlreadyPlayed = true;
            } else if (isAlreadyPlayed && mManager.getPlaybackStatus() == 1 && mManager.getIdleReason() == 2) {
                isAlreadyPlayed = false;
                requestContentPage(mManager);
            }
        } catch (TransientNetworkDisconnectionException
                | NoConnectionException e) {

        }
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {

    }

    @Override
    public void onFailed(int i, int i1) {

    }

    @Override
    public void onDataMessageReceived(String s) {

    }

    @Override
    public void onDataMessageSendFailed(int i) {

    }

    @Override
    public void onRemovedNamespace() {

    }

    @Override
    public void onVolumeChanged(double v, boolean b) {

    }

    @Override
    public void onForeground(final Activity activity) {
        registerConsumer();
    }

    private void registerConsumer() {
        final VideoCastManager manager = getManager();
        if (manager != null) {
            // The manager may be null when getInstance failed, and then registration is silently
            // skipped, as is removal below.
            manager.addVideoCastConsumer(this);
        }
    }

    private void unregisterConsumer() {
        final VideoCastManager manager = getManager();
        if (manager != null) {
            manager.removeVideoCastConsumer(this);
        }
    }

    @Override
    public void onTextTrackEnabledChanged(boolean b) {

    }

    @Override
    public void onTextTrackStyleChanged(TextTrackStyle textTrackStyle) {

    }

    @Override
    public void onTextTrackLocaleChanged(Locale locale) {

    }

    /**
     * Returns true only when the receiver media's custom data has an id. The type defaults to an
     * empty string, and the parent falls back from parent_id to series_id to null. Example:
     * {"object":"episode","id":"42","series_id":"7"} sends type episode, id 42, parent 7. A null
     * manager, missing media, null custom data or a JSON error is caught, logged, and returns
     * false.
     */
    public static boolean requestContentPage(VideoCastManager manager) {
        try {
            final MediaInfo info = manager.getRemoteMediaInformation();
            if (info != null) {
                final JSONObject data = info.getCustomData();
                String typeString = data.has("object") ? data.getString("object") : "";
                String parent_id = data.has("parent_id") ? data.getString("parent_id") : data.has("series_id") ? data.getString("series_id") : null;
                if (data.has("id")) {
                    requestContentPage(typeString, data.getString("id"), parent_id);
                    return true;
                }
            }
        } catch (Exception e) {
            LogTv.e(TAG, e);
        }
        return false;
    }

    private static void requestContentPage(String type, String id, String parentId) {
        final Intent intent = new Intent(ApplicationInit.INTENT_SHOW_CONTENT_PAGE);
        intent.putExtra("object", type);
        intent.putExtra("id", id);
        if (parentId != null) {
            // The parent_id extra is left out rather than set to null, and it carries series_id
            // under this same key when that was the source.
            intent.putExtra("parent_id", parentId);
        }
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }
}
