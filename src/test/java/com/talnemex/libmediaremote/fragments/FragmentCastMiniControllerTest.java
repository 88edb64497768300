/*
 * Checks the cast mini controller on the details page against a test cast device added to the
 * media router. Set-up opens a first page and advances the main looper five seconds so the cast
 * library comes up, then adds the device's provider. The test selects and unselects the device's
 * route and reads the mini controller's visibility, its label and the activity its click starts.
 * Every screen built goes into mScreens, so tear-down can close them and leave the router with no
 * selected route and no test device.
 */
package com.talnemex.libmediaremote.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.libmediaroute.tv5.TestCastDevice;
import com.talnemex.tv5.activity.ActivityDetailsPort;
import com.talnemex.tv5.app.TvApplication;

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
 * The mini controller the app's pages carry once the cast library is up: shown while a cast device
 * is connected, naming it, and opening the route controller on what the device plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class FragmentCastMiniControllerTest {

    private TvApplication mApp;
    private MediaRouter mRouter;
    private TestCastDevice mTv;
    /**
     * Every activity built here, in build order; tear-down closes them from the last one back.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    /**
     * Runs the main-looper tasks that fall due within the next ms milliseconds of looper time;
     * with 0 it runs only the tasks due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void castLibraryUp() {
        mApp = (TvApplication) RuntimeEnvironment.getApplication();
        // The first screen starts the cast library, and the 5000 ms idle lets its delayed start-up
        // work run before the router and the device are used.
        mScreens.add(Robolectric.buildActivity(ActivityDetailsPort.class).setup());
        idle(5000);
        mRouter = MediaRouter.getInstance(mApp);
        // The device announces the app's own receiver application id, so its route is one this app
        // connects to.
        mTv = TestCastDevice.castDevice(mApp, mApp.getString(R.string.chromecast_app_id), "Living room TV");
        mRouter.addProvider(mTv);
        // Lets the router publish the provider's route before a test looks it up.
        idle(0);
    }

    @After
    public void screensClosed() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            mScreens.get(i).pause().stop().destroy();
        }
        // Only a route a test left selected is unselected, so the next test starts on the default
        // route.
        if (!mRouter.getSelectedRoute().isDefault()) {
            mRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        mRouter.removeProvider(mTv);
        idle(2000);
    }

    @Test
    public void pageShowsTheDeviceWhileConnectedAndOpensItsControls() throws Exception {
        final ActivityController<ActivityDetailsPort> page = Robolectric.buildActivity(ActivityDetailsPort.class).setup();
        mScreens.add(page);
        final MiniController mini = page.get().findViewById(R.id.mini_controller);
        // No device is connected yet, so the mini controller is hidden.
        assertEquals(View.GONE, mini.getVisibility());

        mRouter.selectRoute(mTv.route(mRouter));
        idle(0);
        assertEquals(View.VISIBLE, mini.getVisibility());
        // The mini controller's first child shows the name the test device was given.
        assertEquals("Living room TV", ((TextView) mini.getChildAt(0)).getText().toString());

        final MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "Long Voyage");
        VideoCastManager.getInstance().loadMedia(new MediaInfo.Builder("http://127.0.0.1:18080/streams/movie-42.m3u8")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegURL")
                .setMetadata(metadata)
                .build(), true, 0);
        mini.performClick();
        final Intent opened = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(TvVideoCastControllerActivity.class.getName(), opened.getComponent().getClassName());
        // The default passed is true, so this assertion fails both when the extra is missing and
        // when it is true.
        assertFalse(opened.getBooleanExtra("shouldStart", true));
        final ActivityController<TvVideoCastControllerActivity> controller =
                Robolectric.buildActivity(TvVideoCastControllerActivity.class, opened).setup();
        mScreens.add(controller);
        // The controller shows the title from the metadata loaded above.
        assertEquals("Long Voyage", ((TextView) controller.get()
                .findViewById(R.id.media_route_controller_media_title)).getText().toString());
        assertTrue(VideoCastManager.getInstance().isRemoteMoviePlaying());

        mRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        idle(0);
        // After the disconnect the same view is hidden again.
        assertEquals(View.GONE, mini.getVisibility());
    }
}
