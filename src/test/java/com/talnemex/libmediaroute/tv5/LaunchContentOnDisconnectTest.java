/*
 * Tests LaunchContentOnDisconnect, which turns the content a cast device was playing into local
 * page requests when casting ends. Set-up connects to a test cast device, registers the launcher
 * for foreground and background switches and for activity life-cycle events, and records the
 * main-screen and content-page broadcasts in mOpened. Each test loads media with JSON custom data
 * through the cast manager, ends casting in one of the ways the launcher reacts to, and compares
 * mOpened with the requests expected, in order. mOpened is compared as a whole, so a test
 * expecting nothing fails on any stray request.
 */
package com.talnemex.libmediaroute.tv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * When casting ends, what the device played comes back in the app: on a disconnect, when a live
 * stream is stopped on the device, and when the user leaves the route controller with nothing
 * else open (the main screen first). Not while the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class LaunchContentOnDisconnectTest {

    private TvApplication mApp;
    private MediaRouter mRouter;
    private TestCastDevice mTv;
    private VideoCastManager mCast;
    private LaunchContentOnDisconnect mLauncher;
    /**
     * Screens built through shown; tear-down destroys those not yet destroyed.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    /**
     * The main screen and content page requests, in order: "main", or "object/id/parent_id".
     */
    private final List<String> mOpened = new ArrayList<>();
    /**
     * String concatenation writes a missing extra as "null", so a channel sent with no parent_id
     * is recorded as "channel/c1/null".
     */
    private final BroadcastReceiver mPages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ApplicationInit.INTENT_LAUNCH_MAIN.equals(intent.getAction())) {
                mOpened.add("main");
            } else {
                mOpened.add(intent.getStringExtra("object") + "/" + intent.getStringExtra("id")
                        + "/" + intent.getStringExtra("parent_id"));
            }
        }
    };

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void castingToTheTv() throws Exception {
        mApp = (TvApplication) RuntimeEnvironment.getApplication();
        // The route manager is set up here by hand, not by a start-up screen.
        MediaRouteManagerImpl.getInstance().init(mApp, TvVideoCastControllerActivity.class);
        mCast = VideoCastManager.getInstance();
        mRouter = MediaRouter.getInstance(mApp);
        mTv = TestCastDevice.castDevice(mApp, mApp.getString(R.string.chromecast_app_id), "Living room TV");
        mRouter.addProvider(mTv);
        idle(0);
        mRouter.selectRoute(mTv.route(mRouter));
        // Every test starts already connected to the app's own receiver device.
        idle(0);

        // as the cast library's start-up sets it up
        mLauncher = new LaunchContentOnDisconnect(mApp);
        // Registered both with the switch handler and for activity life-cycle events; tear-down
        // removes both registrations.
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(mLauncher);
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(mApp, mLauncher);

        final IntentFilter pages = new IntentFilter(ApplicationInit.INTENT_SHOW_CONTENT_PAGE);
        pages.addAction(ApplicationInit.INTENT_LAUNCH_MAIN);
        // One receiver takes both actions, so mOpened keeps their relative order, which the
        // main-then-content test relies on.
        TvLocalBroadcastManager.getInstance().registerReceiver(mPages, pages);
    }

    @After
    public void castingOver() {
        TvLocalBroadcastManager.getInstance().unregisterReceiver(mPages);
        ForegroundBackgroundSwitchHandler.getInstance().removeCallback(mLauncher);
        mApp.unregisterActivityLifecycleCallbacks(mLauncher);
        for (ActivityController<?> screen : mScreens) {
            // Screens a test already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (!mRouter.getSelectedRoute().isDefault()) {
            mRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        mRouter.removeProvider(mTv);
        idle(2000);
    }

    private <T extends AppCompatActivity> ActivityController<T> shown(Class<T> screen) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        mScreens.add(controller);
        return controller;
    }

    private void playing(boolean live, String customData) throws Exception {
        // live picks STREAM_TYPE_LIVE, otherwise STREAM_TYPE_BUFFERED; customData is parsed as
        // JSON into the media's custom data, from which the expected requests are built.
        mCast.loadMedia(new MediaInfo.Builder("http://127.0.0.1:18080/streams/1.m3u8")
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegURL")
                .setCustomData(new JSONObject(customData))
                .build(), true, 0);
        // Runs the cast callbacks so the media counts as loaded before the test goes on.
        idle(0);
    }

    private void disconnected() {
        mRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        idle(0);
    }

    @Test
    public void disconnectOpensTheEpisodeTheDevicePlayedUnderItsSeries() throws Exception {
        playing(false, "{\"object\":\"episode\",\"id\":\"e7\",\"parent_id\":\"s3\",\"series_id\":\"s9\"}");
        disconnected();
        // parent_id "s3" is used as given; series_id "s9" is not recorded when parent_id is
        // present.
        assertEquals(List.of("episode/e7/s3"), mOpened);
    }

    @Test
    public void seriesIdStandsInForTheParentAndTheKindMayBeMissing() throws Exception {
        playing(false, "{\"id\":\"e7\",\"series_id\":\"s9\"}");
        disconnected();
        // With no parent_id, series_id "s9" takes its place; with no object the first part is
        // empty, not "null", so the launcher sends an empty string for the kind.
        assertEquals(List.of("/e7/s9"), mOpened);
    }

    @Test
    public void nothingOpensForADeviceThatPlayedNothingOrContentWithoutId() throws Exception {
        disconnected();
        // Nothing had been loaded, so a disconnect opens nothing.
        assertEquals(List.of(), mOpened);

        mRouter.selectRoute(mTv.route(mRouter));
        idle(0);
        playing(false, "{\"object\":\"movie\",\"title\":\"Long Voyage\"}");
        // Content without an id gives no request: requestContentPage reports false, and the
        // disconnect after it adds nothing.
        assertFalse(LaunchContentOnDisconnect.requestContentPage(mCast));
        disconnected();
        assertEquals(List.of(), mOpened);
    }

    @Test
    public void liveChannelStoppedOnTheDeviceComesBackButAStoppedMovieDoesNot() throws Exception {
        playing(false, "{\"object\":\"movie\",\"id\":\"42\"}");
        mCast.stop();
        idle(0);
        // Stopping a buffered movie on the device while still connected opens nothing.
        assertEquals(List.of(), mOpened);

        playing(true, "{\"object\":\"channel\",\"id\":\"c1\"}");
        mCast.stop();
        idle(0);
        // Stopping a live channel does, and the list holds only this request because the movie's
        // stop added none.
        assertEquals(List.of("channel/c1/null"), mOpened);
    }

    @Test
    public void leavingTheControllerAsTheLastScreenOpensMainThenTheContent() throws Exception {
        playing(false, "{\"object\":\"movie\",\"id\":\"42\"}");
        final ActivityController<TvVideoCastControllerActivity> controller = shown(TvVideoCastControllerActivity.class);
        controller.get().finish();
        // The controller is finished and stopped but not destroyed, as when the user leaves it.
        controller.pause().stop();
        // Nothing is sent 149 ms after the stop, and the 150th ms sends the main screen and then
        // the content, so the launcher waits 150 ms of looper time.
        idle(149);
        assertEquals(List.of(), mOpened);
        idle(1);
        assertEquals(List.of("main", "movie/42/null"), mOpened);
    }

    @Test
    public void anotherScreenComingUpAfterTheControllerKeepsItsPlace() throws Exception {
        playing(false, "{\"object\":\"movie\",\"id\":\"42\"}");
        final ActivityController<TvVideoCastControllerActivity> controller = shown(TvVideoCastControllerActivity.class);
        controller.get().finish();
        controller.pause().stop();
        idle(100);
        // Another screen appears 100 ms in, before the 150 ms are up, and even 1000 ms more bring
        // no request.
        shown(AppCompatActivity.class);
        idle(1000);
        assertEquals(List.of(), mOpened);
    }

    @Test
    public void disconnectWhileTheAppIsInTheBackgroundGoesUnseen() throws Exception {
        final ActivityController<AppCompatActivity> page = shown(AppCompatActivity.class);
        page.pause().stop();
        // The only screen is stopped, and 2000 ms of looper time pass before the handler is
        // expected to report the app in the background.
        idle(2000);
        assertTrue(ForegroundBackgroundSwitchHandler.getInstance().isInBackground());

        playing(false, "{\"object\":\"movie\",\"id\":\"42\"}");
        disconnected();
        assertEquals(List.of(), mOpened);
    }
}
