/*
 * Follows one cast session end to end through the real application: the route manager singleton,
 * the cast library brought up by the details page, a test cast device chosen on the router, and a
 * stream broadcast sent while it is connected. The broadcast is expected to start the route
 * controller instead of reaching the page's own receiver, and the controller then shows what the
 * device loaded. Unselecting the route ends the connection and finishes the controller. Tear-down
 * clears the route and device before closing the screens.
 */
package com.talnemex.libmediaroute.tv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;
import com.talnemex.tv5.activity.ActivityDetailsPort;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.data.Stream;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.After;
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
 * The cast session path as the app joins it: the cast library's start-up receiver sets the route
 * manager up (on the first screen, the services check being retried there), a cast device is
 * chosen, and the stream the player page asks for goes to the device under the route controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class CastSessionTest {

    private static final String STREAM_URL = "http://127.0.0.1:18080/streams/movie-42.m3u8";

    private ActivityController<ActivityDetailsPort> mPage;
    private ActivityController<TvVideoCastControllerActivity> mController;
    private TestCastDevice mDevice;

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void streamAskedForWhileCastingPlaysOnTheDeviceUnderTheController() throws Exception {
        final TvApplication app = (TvApplication) RuntimeEnvironment.getApplication();
        // The application hands out the same singleton the other classes use.
        assertSame(MediaRouteManagerImpl.getInstance(), app.getMediaRouteManger());

        mPage = Robolectric.buildActivity(ActivityDetailsPort.class).setup();
        // Five seconds of main-looper time pass before the manager is expected to report its
        // managers.
        idle(5000);
        assertTrue(MediaRouteManagerImpl.getInstance().hasManagers());

        final MediaRouter router = MediaRouter.getInstance(app);
        mDevice = TestCastDevice.castDevice(app, app.getString(R.string.chromecast_app_id), "Living room TV");
        router.addProvider(mDevice);
        idle(0);
        router.selectRoute(mDevice.route(router));
        idle(0);
        // Selecting the app's own receiver device counts as a cast connection.
        assertTrue(MediaRouteManagerImpl.getInstance().isChromecastConnected());

        // the player page's own stream receiver, below the cast launcher
        final List<Intent> localPlayer = new ArrayList<>();
        final IntentFilter streams = new IntentFilter(ApplicationInit.ACTION_STREAMS);
        streams.setPriority(0);
        TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localPlayer.add(intent);
            }
        }, streams);

        // The broadcast carries the stream, the content it belongs to and a start position of
        // 60000.
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(ApplicationInit.ACTION_STREAMS)
                .putExtra("stream", new Stream(STREAM_URL))
                .putExtra("video", new TestContent("movie", "42", "Long Voyage", false))
                .putExtra("timestamp", 60000));
        idle(0);
        // Nothing reached the page's receiver; the broadcast was handled on the cast side, which
        // started the controller with the same start position.
        assertTrue(localPlayer.isEmpty());
        final Intent started = shadowOf(mPage.get()).getNextStartedActivity();
        assertEquals(TvVideoCastControllerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(60000, started.getIntExtra("startPoint", 0));

        mController = Robolectric.buildActivity(TvVideoCastControllerActivity.class, started).setup();
        final VideoCastManager cast = VideoCastManager.getInstance();
        // The device loaded the broadcast's stream, and the content id "42" travels in the media's
        // custom data.
        assertEquals(STREAM_URL, cast.getRemoteMediaInformation().getContentId());
        assertEquals("42", cast.getRemoteMediaInformation().getCustomData().getString("id"));
        assertTrue(cast.isRemoteMoviePlaying());
        assertEquals("Long Voyage", ((TextView) mController.get()
                .findViewById(R.id.media_route_controller_media_title)).getText().toString());

        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        idle(0);
        // After the disconnect the manager reports no connection and the open controller is
        // finishing.
        assertFalse(MediaRouteManagerImpl.getInstance().isConnected());
        assertTrue(mController.get().isFinishing());
    }

    /**
     * Leaves no route selected and no screen open: the app goes to the background.
     */
    @After
    public void closeAll() {
        final MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        if (!router.getSelectedRoute().isDefault()) {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        if (mDevice != null) {
            router.removeProvider(mDevice);
        }
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        if (mPage != null) {
            mPage.pause().stop().destroy();
        }
        // The 2000 ms of looper time let the work posted by the closing screens run before the
        // next test.
        idle(2000);
    }
}
