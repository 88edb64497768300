/*
 * Drives a media route from a small control screen. onCreate reads the intent, picks one of three
 * launch paths by MediaRouteManagerImpl's connection type, and falls back to asking the cast
 * device what it plays. Play, pause and stop go to the local TvPresentation when there is one,
 * otherwise to the VideoCastManager. Cast consumer callbacks, the presentation's prepared callback
 * and the button handlers all end in updateControls. The route callback is registered in onStart
 * and removed in onStop, and the cast consumer and UI counter are held from onResume to onPause.
 * The presentation's position survives recreation through the saved state.
 */
package com.talnemex.libmediaremote.player;

import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.talnemex.libdial.DialManager;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaremote.dialog.CastMediaRouteDialogFactory;
import com.talnemex.libmediaremote.fragments.RemoteDisplayManager;
import com.talnemex.libmediaremote.remotedisplay.TvPresentation;
import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogTv;

import org.json.JSONObject;

/**
 * The controls of the content launched on the connected media route. Started by
 * {@link MediaRouteManagerImpl#startControlActivity} with the media ("media", a bundle of the cast
 * library's {@code Utils.fromMediaInfo}), the start position in ms ("startPoint") and whether to
 * launch it ("shouldStart"); the cast manager's mini controller starts it without media to show
 * what the cast device plays. The media is launched once, on the route the connection type names:
 * loaded on the cast device, played in a {@link TvPresentation} on the remote display, or launched
 * on the DIAL box. The screen shows the title and the route, plays, pauses and stops, offers the
 * route chooser, and closes when the route is gone.
 */
public class MediaRouteControllerActivity extends AppCompatActivity {
    private static final String TAG = "MediaRouteController";

    public static final String EXTRA_MEDIA = "media";
    public static final String EXTRA_START_POINT = "startPoint";
    public static final String EXTRA_SHOULD_START = "shouldStart";

    /**
     * Stays null when ApiHelper.HAS_CAST_MANAGER is false or getInstance throws; every use outside
     * loadOnCastDevice checks for that.
     */
    private VideoCastManager mCastManager;
    private MediaRouter mMediaRouter;
    /**
     * May be null, for a bundle with no media or when no cast device reports any; then the play
     * button is disabled.
     */
    private MediaInfo mMedia;
    /**
     * Non-null only while this screen shows content on a remote display; it takes priority over
     * the cast manager in isPlaying and togglePlayback.
     */
    private TvPresentation mPresentation;

    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mRouteNameView;
    private Button mPlayPauseButton;

    /**
     * Only receives events between onResume and onPause, where it is added to and removed from the
     * cast manager.
     */
    private final VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onDisconnected() {
            // Losing the cast session ends this screen.
            finish();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updateControls();
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            // A screen opened without media (the mini controller case) takes the cast device's
            // media once its metadata arrives.
            if (mMedia == null) {
                mMedia = getRemoteMedia();
            }
            updateControls();
        }
    };

    /**
     * Registered after the route managers' own callbacks, so they have dropped the route when this
     * one looks.
     */
    private final MediaRouter.Callback mRouteCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            finishIfNotConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_route_controller);
        final Toolbar toolbar = findViewById(R.id.media_route_controller_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.media_route_controller_title);
        }
        mTitleView = findViewById(R.id.media_route_controller_media_title);
        mSubtitleView = findViewById(R.id.media_route_controller_media_subtitle);
        mRouteNameView = findViewById(R.id.media_route_controller_route_name);
        mPlayPauseButton = findViewById(R.id.media_route_controller_play_pause);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        findViewById(R.id.media_route_controller_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops on the active route before closing, so stop also ends the content, not
                // just the screen.
                stopPlayback();
                finish();
            }
        });

        mMediaRouter = MediaRouter.getInstance(this);
        if (ApiHelper.HAS_CAST_MANAGER) {
            try {
                mCastManager = VideoCastManager.getInstance(this);
            } catch (CastException e) {
                LogTv.e(TAG, e);
            }
        }

        mMedia = Utils.toMediaInfo(getIntent().getBundleExtra(EXTRA_MEDIA));
        // Launched once: a recreated screen finds the content already on the route.
        final int startPoint = savedInstanceState != null
                ? savedInstanceState.getInt(EXTRA_START_POINT,
                        getIntent().getIntExtra(EXTRA_START_POINT, 0))
                : getIntent().getIntExtra(EXTRA_START_POINT, 0);
        // False on any recreation, so cast and DIAL content is never loaded twice; the remote
        // display branch ignores it because a recreated screen must show its presentation again.
        final boolean shouldStart = savedInstanceState == null
                && getIntent().getBooleanExtra(EXTRA_SHOULD_START, false);
        final int type = MediaRouteManagerImpl.getInstance().getConnectionType();
        if (mMedia != null && type == MediaRouteManagerImpl.TYPE_REMOTE_DISPLAY) {
            // The presentation belongs to this screen: it is shown again when the screen is
            // recreated, from where it was.
            showPresentation(startPoint);
        } else if (shouldStart && mMedia != null && type == MediaRouteManagerImpl.TYPE_CHROMECAST) {
            loadOnCastDevice(startPoint);
        } else if (shouldStart && mMedia != null && type == MediaRouteManagerImpl.TYPE_DIAL) {
            launchOnDialServer();
        } else if (mMedia == null) {
            mMedia = getRemoteMedia();
        }
        updateControls();
    }

    private void loadOnCastDevice(int startPoint) {
        try {
            // Passes true as autoplay, with the start position in ms; on a lost connection the
            // failure is only logged and the screen stays open.
            mCastManager.loadMedia(mMedia, true, startPoint);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            LogTv.e(TAG, e);
        }
    }

    /**
     * The box plays the content by its id ("id" of the custom data) as a channel or a video; the
     * launch carries the custom data's "user", empty without one.
     */
    private void launchOnDialServer() {
        // Without custom data nothing is launched; optString gives "" for a missing id or user.
        final JSONObject data = mMedia.getCustomData();
        if (data != null) {
            // The last argument is true for every stream type except live.
            DialManager.getInstance().play(data.optString("id"), data.optString("user"),
                    mMedia.getStreamType() != MediaInfo.STREAM_TYPE_LIVE);
        }
    }

    private void showPresentation(int startPoint) {
        final MediaRouter.RouteInfo route = RemoteDisplayManager.getInstance().getSelectedRoute();
        final Display display = route != null ? route.getPresentationDisplay() : null;
        // With no selected route or no presentation display, mPresentation stays null and the
        // controls fall back to the cast manager.
        if (display == null) {
            return;
        }
        mPresentation = new TvPresentation(this, display, mMedia.getContentId(), startPoint);
        // Refreshes the button once the presentation's player is prepared, so it switches to pause
        // as playback begins.
        mPresentation.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                updateControls();
            }
        });
        mPresentation.show();
    }

    /**
     * What the connected cast device has loaded; null without one.
     */
    private MediaInfo getRemoteMedia() {
        // Asks only while connected; a disconnection between the check and the call is logged and
        // gives null.
        if (mCastManager != null && mCastManager.isConnected()) {
            try {
                return mCastManager.getRemoteMediaInformation();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                LogTv.e(TAG, e);
            }
        }
        return null;
    }

    private boolean isPlaying() {
        // A presentation whose player is not ready reports not playing, without asking the cast
        // device.
        if (mPresentation != null) {
            return mPresentation.hasMediaPlayer() && mPresentation.getPlayer().isPlaying();
        }
        if (mCastManager != null && mCastManager.isConnected()) {
            try {
                return mCastManager.isRemoteMoviePlaying();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                LogTv.e(TAG, e);
            }
        }
        return false;
    }

    private void togglePlayback() {
        if (mPresentation != null) {
            // Before the presentation has a player, a click changes nothing but still refreshes
            // the controls below.
            if (mPresentation.hasMediaPlayer()) {
                final IMediaPlayer player = mPresentation.getPlayer();
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
            }
        } else if (mCastManager != null && mCastManager.isConnected()) {
            try {
                mCastManager.togglePlayback();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                LogTv.e(TAG, e);
            }
        }
        updateControls();
    }

    private void stopPlayback() {
        // DIAL is chosen by connection type first, since that path keeps no presentation and does
        // not go through the cast manager.
        if (MediaRouteManagerImpl.getInstance().getConnectionType() == MediaRouteManagerImpl.TYPE_DIAL) {
            DialManager.getInstance().stop();
        } else if (mPresentation != null) {
            mPresentation.dismiss();
            // Cleared so onDestroy does not dismiss it twice and the controls stop using it.
            mPresentation = null;
        } else if (mCastManager != null && mCastManager.isConnected()) {
            try {
                mCastManager.stop();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                LogTv.e(TAG, e);
            }
        }
    }

    private void updateControls() {
        CharSequence title = null;
        CharSequence subtitle = null;
        final MediaMetadata metadata = mMedia != null ? mMedia.getMetadata() : null;
        if (metadata != null) {
            title = metadata.getString(MediaMetadata.KEY_TITLE);
            subtitle = metadata.getString(MediaMetadata.KEY_SUBTITLE);
        }
        mTitleView.setText(title);
        mSubtitleView.setText(subtitle);
        // The subtitle row takes no space when there is none.
        mSubtitleView.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
        final MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        // On the default (local) route the route line is empty; otherwise it names the route.
        mRouteNameView.setText(route.isDefault() ? null
                : getString(R.string.media_route_controller_playing_on, route.getName()));
        mPlayPauseButton.setText(isPlaying() ? R.string.cast_pause : R.string.cast_play);
        // Without media there is nothing to control, so play and pause stay disabled.
        mPlayPauseButton.setEnabled(mMedia != null);
    }

    private void finishIfNotConnected() {
        // Closes the screen as soon as the route manager holds no connection.
        if (!MediaRouteManagerImpl.getInstance().isConnected()) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.media_route_menu, menu);
        // The menu item must carry a MediaRouteActionProvider, or this cast fails.
        final MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat
                .getActionProvider(menu.findItem(R.id.media_route_menu_item));
        provider.setRouteSelector(MediaRouteManagerImpl.getInstance().getMediaRouteSelector());
        provider.setDialogFactory(new CastMediaRouteDialogFactory());
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        final MediaRouteSelector selector = MediaRouteManagerImpl.getInstance().getMediaRouteSelector();
        // Uses the route manager's own selector, so only the routes it handles trigger the close
        // check.
        mMediaRouter.addCallback(selector, mRouteCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCastManager != null) {
            mCastManager.addVideoCastConsumer(mCastConsumer);
            // Paired with decrementUiCounter in onPause, so the cast manager counts this screen as
            // visible only while resumed.
            mCastManager.incrementUiCounter();
        }
        // The route may have gone while the screen was away.
        finishIfNotConnected();
        updateControls();
    }

    @Override
    protected void onPause() {
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastManager.decrementUiCounter();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        mMediaRouter.removeCallback(mRouteCallback);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the presentation's position is kept; cast and DIAL devices keep their own playback.
        if (mPresentation != null && mPresentation.hasMediaPlayer()) {
            outState.putInt(EXTRA_START_POINT, mPresentation.getPlayer().getCurrentPosition());
        }
    }

    @Override
    protected void onDestroy() {
        if (mPresentation != null) {
            // The presentation lives on the remote display and must not outlive this screen.
            mPresentation.dismiss();
            mPresentation = null;
        }
        if (mCastManager != null) {
            // Releases this screen from the cast manager, which is obtained with it as context.
            mCastManager.clearContext(this);
        }
        super.onDestroy();
    }
}
