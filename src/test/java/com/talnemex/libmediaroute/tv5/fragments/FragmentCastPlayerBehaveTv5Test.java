/*
 * Robolectric drives a plain AppCompatActivity that stands in as the player page. It carries a
 * stream, a live TestContent and a timestamp as extras, plus a PlayerPart under the tag "player"
 * and the fragment TvApplication supplies for "tag_route_player_behavior". A TestCastDevice
 * provider is then added to the MediaRouter. Each test selects that device's route, lets the main
 * looper run and checks how the page reacted, then builds the TvVideoCastControllerActivity from
 * the intent the page started so it can inspect VideoCastManager. Teardown closes both activities,
 * unselects any non-default route and removes the provider.
 */
package com.talnemex.libmediaroute.tv5.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouter;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.libmediaroute.tv5.TestCastDevice;
import com.talnemex.libmediaroute.tv5.TestContent;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.data.Stream;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;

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

/**
 * The player page's cast behaviour: choosing a cast device there drops the page's local playback
 * and sends the page's content to the device; the page can stop what plays on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class FragmentCastPlayerBehaveTv5Test {

    /**
     * The same URL goes into the page's stream extra and is expected back as the content id of the
     * remote media, which shows that the page's stream reached the device unchanged.
     */
    private static final String STREAM_URL = "http://127.0.0.1:18080/streams/channel-5.m3u8";

    /**
     * The page's player part: it is told to drop its item when playback moves to the device.
     */
    public static class PlayerPart extends Fragment implements FragmentPlayer.Callback {
        /**
         * Counts resetItem calls; selecting the device must raise it from 0 to exactly 1.
         */
        int resets;

        @Override
        public void resetItem() {
            resets++;
        }

        /**
         * The remaining callbacks do nothing: no preview, no stream of any type, no control
         * fragment, and completion is not handled.
         */
        @Override
        public IImage getPreview() {
            return null;
        }

        @Override
        public void loadStream(boolean silently) {
        }

        @Override
        public boolean hasStream(int type) {
            return false;
        }

        @Override
        public Fragment createControlFragment(int flags) {
            return null;
        }

        @Override
        public void restoreOrientation() {
        }

        @Override
        public void onExpandedStateChanged() {
        }

        @Override
        public boolean onCompletion() {
            return false;
        }

        @Override
        public void onPlayerStarted() {
        }

        @Override
        public void onPlayerReleased() {
        }
    }

    private TvApplication mApp;
    private MediaRouter mRouter;
    private TestCastDevice mTv;
    private ActivityController<AppCompatActivity> mPage;
    /**
     * Null unless a test built the controller activity; teardown checks it before closing it.
     */
    private ActivityController<TvVideoCastControllerActivity> mController;

    /**
     * Advances the main looper's clock by ms and runs whatever falls due in that time; idle(0)
     * runs only tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void playerPageOpen() {
        mApp = (TvApplication) RuntimeEnvironment.getApplication();
        // the page of a channel, its stream already there
        final Intent page = new Intent(mApp, AppCompatActivity.class)
                .putExtra("stream", new Stream(STREAM_URL))
                .putExtra("video", new TestContent("channel", "5", "Channel Five", true))
                .putExtra("timestamp", 90000);
        mPage = Robolectric.buildActivity(AppCompatActivity.class, page).setup();
        // the cast library comes up on the first screen
        idle(5000);
        // commitNow attaches both fragments at once, before the router and device exist; the
        // "player" tag is how the first test finds PlayerPart again.
        mPage.get().getSupportFragmentManager().beginTransaction()
                .add(new PlayerPart(), "player")
                .add(TvApplication.getSupportFragment("tag_route_player_behavior", mPage.get()), "tag_route_player_behavior")
                .commitNow();

        mRouter = MediaRouter.getInstance(mApp);
        // The route's control filter carries the cast category for the app id from resources, so
        // the route matches the receiver application.
        mTv = TestCastDevice.castDevice(mApp, mApp.getString(R.string.chromecast_app_id), "Living room TV");
        mRouter.addProvider(mTv);
        // The provider posts its descriptor to the router instead of handing it over at once, so
        // without this idle mTv.route(mRouter) would return null.
        idle(0);
    }

    @After
    public void pageClosed() {
        if (mController != null) {
            // The controller activity is closed before the page that started it.
            mController.pause().stop().destroy();
        }
        mPage.pause().stop().destroy();
        // Only a selected non-default route is unselected; when the default route is selected
        // nothing is done.
        if (!mRouter.getSelectedRoute().isDefault()) {
            mRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        mRouter.removeProvider(mTv);
        // Gives the work posted by unselecting and removing the provider two seconds of looper
        // time before the next test begins.
        idle(2000);
    }

    @Test
    public void choosingTheDeviceOnThePageMovesThePagesContentThere() throws Exception {
        // The flag starts false, so the true value afterwards comes from selecting the route.
        assertFalse(PreferenceUtil.getBool("castConnected", false));
        mRouter.selectRoute(mTv.route(mRouter));
        idle(0);

        assertTrue(PreferenceUtil.getBool("castConnected", false));
        // Exactly one resetItem call on PlayerPart shows the page dropped its local playback once.
        assertEquals(1, ((PlayerPart) mPage.get().getSupportFragmentManager().findFragmentByTag("player")).resets);
        // Robolectric records the intent the page started but does not launch the activity, so the
        // test builds it itself below.
        final Intent started = shadowOf(mPage.get()).getNextStartedActivity();
        assertEquals(TvVideoCastControllerActivity.class.getName(), started.getComponent().getClassName());
        // a live stream starts where it is now
        assertEquals(0, started.getIntExtra("startPoint", -1));

        mController = Robolectric.buildActivity(TvVideoCastControllerActivity.class, started).setup();
        // The media the controller sent is read back through VideoCastManager.getInstance(), the
        // same instance the next check and the other test use.
        assertEquals(STREAM_URL, VideoCastManager.getInstance().getRemoteMediaInformation().getContentId());
        assertTrue(VideoCastManager.getInstance().isRemoteStreamLive());
    }

    @Test
    public void pageStopsWhatPlaysOnTheDevice() throws Exception {
        mRouter.selectRoute(mTv.route(mRouter));
        idle(0);
        mController = Robolectric.buildActivity(TvVideoCastControllerActivity.class,
                shadowOf(mPage.get()).getNextStartedActivity()).setup();
        final VideoCastManager cast = VideoCastManager.getInstance();
        // Playback on the device must be running before the stop, or the checks after the
        // broadcast would prove nothing.
        assertTrue(cast.isRemoteMoviePlaying());

        // The stop request travels as a local broadcast of ACTION_STOP_REMOTE_PLAYING, and idle(0)
        // delivers it to the page.
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(FragmentPlayer.ACTION_STOP_REMOTE_PLAYING));
        idle(0);
        assertFalse(cast.isRemoteMoviePlaying());
        // Neither playing nor paused means the remote media was stopped, not just paused.
        assertFalse(cast.isRemoteMoviePaused());
    }
}
