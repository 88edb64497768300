// Stand-in for the Cast Companion Library 1.x VideoCastManager: the process-wide video cast
// manager. It keeps the consumers, the mini controllers and the target activity, tells the
// consumers about devices and connections seen through the MediaRouter (see BaseCastManager), and
// shows the mini controllers while connected. The receiver is kept in memory: the media loaded on
// it and its player state (idle until media is loaded, then playing or paused, idle again,
// cancelled, once stopped), for the session; nothing is sent anywhere. Calls that need a
// connection throw NoConnectionException without one.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.cast.tracks.TracksPreferenceManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager extends BaseCastManager implements MiniController.OnMiniControllerChangedListener {

    private static VideoCastManager sInstance;

    private final Class<?> mTargetActivity;
    private final Set<IVideoCastConsumer> mConsumers = new CopyOnWriteArraySet<>();
    private final Set<MiniController> mMiniControllers = new CopyOnWriteArraySet<>();
    private CharSequence mDeviceName;
    private MediaInfo mRemoteMedia;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;

    private VideoCastManager(Context context, String applicationId, Class<?> targetActivity) {
        super(context, applicationId);
        mTargetActivity = targetActivity;
    }

    /**
     * Creates the manager on the first call; later calls return it unchanged. There is no data
     * channel to a receiver, so the namespace is not used.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context, applicationId, targetActivity);
        }
        return sInstance;
    }

    public static synchronized VideoCastManager getInstance() throws CastException {
        if (sInstance == null) {
            throw new CastException("VideoCastManager is not initialized");
        }
        return sInstance;
    }

    /**
     * Also makes this context the one the manager uses.
     */
    public static synchronized VideoCastManager getInstance(Context context) throws CastException {
        VideoCastManager manager = getInstance();
        manager.mContext = context;
        return manager;
    }

    /**
     * There is no receiver application, so there is nothing to stop on disconnect.
     */
    public void setStopOnDisconnect(boolean stopOnDisconnect) {
    }

    public Class<?> getTargetActivity() {
        return mTargetActivity;
    }

    public void addVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.add(consumer);
    }

    public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public void addMiniController(MiniController controller) {
        mMiniControllers.add(controller);
        updateMiniController(controller);
    }

    public void removeMiniController(MiniController controller) {
        mMiniControllers.remove(controller);
    }

    public TracksPreferenceManager getTracksPreferenceManager() {
        return new TracksPreferenceManager(mContext, isFeatureEnabled(FEATURE_CAPTIONS_PREFERENCE));
    }

    /**
     * Loads the media on the receiver, playing when autoPlay, else paused. The receiver has no
     * player, so the start position is not kept.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        mRemoteMedia = media;
        setPlayerState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE);
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
    }

    /**
     * Null while nothing has been loaded in this session.
     */
    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return mRemoteMedia;
    }

    public boolean isRemoteStreamLive() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return mRemoteMedia != null && mRemoteMedia.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public boolean isRemoteMoviePlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return mPlayerState == MediaStatus.PLAYER_STATE_PLAYING || mPlayerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMoviePaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return mPlayerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /**
     * Playing media pauses, paused media plays; an idle receiver stays idle.
     */
    public void togglePlayback() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (isRemoteMoviePlaying()) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        } else if (isRemoteMoviePaused()) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    /**
     * Playing or paused media stops: the receiver goes idle, cancelled, and keeps the media.
     */
    public void stop() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        if (mPlayerState != MediaStatus.PLAYER_STATE_IDLE) {
            setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    public int getPlaybackStatus() {
        return isConnected() ? mPlayerState : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    private void setPlayerState(int state, int idleReason) {
        mPlayerState = state;
        mIdleReason = idleReason;
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
    }

    /**
     * Opens the target activity for the connected device, telling it not to start playback.
     */
    @Override
    public void onTargetActivityInvoked(Context context)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        Intent intent = new Intent(context, mTargetActivity);
        intent.putExtra("shouldStart", false);
        context.startActivity(intent);
    }

    private void checkConnected() throws NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }

    @Override
    protected void onCastDeviceDetected(MediaRouter.RouteInfo route) {
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onCastDeviceDetected(route);
        }
    }

    @Override
    protected void onCastAvailabilityChanged(boolean available) {
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onCastAvailabilityChanged(available);
        }
    }

    /**
     * There is no receiver application, so the consumers get no application metadata (null).
     */
    @Override
    protected void onDeviceConnected(MediaRouter.RouteInfo route, String sessionId) {
        Bundle extras = route.getExtras();
        CastDevice device = extras != null ? CastDevice.getFromBundle(extras) : null;
        mDeviceName = route.getName();
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onDeviceSelected(device);
            consumer.onConnected();
            consumer.onApplicationConnected(null, sessionId, true);
        }
        updateMiniControllers();
    }

    @Override
    protected void onDeviceDisconnected() {
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onDeviceSelected(null);
            consumer.onDisconnected();
        }
    }

    /**
     * The next session starts with an idle receiver and nothing loaded.
     */
    @Override
    protected void onSessionDropped() {
        mDeviceName = null;
        mRemoteMedia = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mIdleReason = MediaStatus.IDLE_REASON_NONE;
        updateMiniControllers();
    }

    @Override
    protected void onUiVisibilityChanged(boolean visible) {
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onUiVisibilityChanged(visible);
        }
    }

    private void updateMiniControllers() {
        for (MiniController controller : mMiniControllers) {
            updateMiniController(controller);
        }
    }

    private void updateMiniController(MiniController controller) {
        controller.setDeviceName(mDeviceName);
        controller.setVisibility(isConnected() ? View.VISIBLE : View.GONE);
    }
}
