/*
 * Checks how MediaRouteManagerImpl classifies the selected media route and what it and the route
 * chooser's dialog factory offer for it. Set-up ties the manager singleton to the app and to the
 * controller activity it starts. Tests register test devices through found and select them through
 * choose, then read getConnectionType, the selector and the dialog fragment the factory picks. The
 * last test starts the controller for a movie while a second screen with a display is chosen, and
 * checks that a presentation shows on that display. Tear-down closes the screens, unselects any
 * route and removes every provider a test added.
 */
package com.talnemex.libmediaremote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.dialog.video.VideoMediaRouteControllerDialogFragment;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.libdial.mediaroute.DialMediaControlIntent;
import com.talnemex.libmediaremote.dialog.CastMediaRouteDialogFactory;
import com.talnemex.libmediaremote.fragments.RemoteDisplayManager;
import com.talnemex.libmediaremote.remotedisplay.TvPresentation;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.libmediaroute.tv5.TestCastDevice;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.MediaRouteConnectionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Which route the app counts as connected, and how: a cast device of its receiver application,
 * a second screen once it has a presentation display; what the route chooser shows for it; where
 * the route controller plays the content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class RouteSelectionTest {

    private TvApplication mApp;
    private MediaRouter mRouter;
    private MediaRouteManagerImpl mManager;
    /**
     * Every provider added through found, removed again in tear-down.
     */
    private final List<TestCastDevice> mDevices = new ArrayList<>();
    /**
     * Set only by the last test; tear-down closes the screens it finds set, controller first.
     */
    private ActivityController<AppCompatActivity> mPage;
    private ActivityController<TvVideoCastControllerActivity> mController;

    /**
     * Runs the main-looper tasks due now, without moving its clock, so the router callbacks a call
     * posts have run before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void castLayerUp() {
        mApp = (TvApplication) RuntimeEnvironment.getApplication();
        mManager = MediaRouteManagerImpl.getInstance();
        // init receives the controller activity class; startControlActivity in the last test
        // starts that class.
        mManager.init(mApp, TvVideoCastControllerActivity.class);
        mRouter = MediaRouter.getInstance(mApp);
    }

    @After
    public void routesGone() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        if (mPage != null) {
            mPage.pause().stop().destroy();
        }
        if (!mRouter.getSelectedRoute().isDefault()) {
            mRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        for (TestCastDevice device : mDevices) {
            mRouter.removeProvider(device);
        }
        idle();
    }

    private TestCastDevice found(TestCastDevice device) {
        // Adding a provider selects nothing; its route is published only once the idle runs the
        // router's callbacks.
        mRouter.addProvider(device);
        mDevices.add(device);
        idle();
        return device;
    }

    private void choose(TestCastDevice device) {
        mRouter.selectRoute(device.route(mRouter));
        idle();
    }

    private TestCastDevice castDevice() {
        // A device of the receiver application named in the app's resources, the one the app
        // connects to.
        return found(TestCastDevice.castDevice(mApp, mApp.getString(R.string.chromecast_app_id), "Living room TV"));
    }

    @Test
    public void chooserOffersCastDevicesSecondScreensAndSetTopBoxes() {
        // The selector joins three control categories: cast for the app's receiver id, live video
        // for second screens and DIAL for the app's DIAL id, so the chooser lists all three kinds
        // of device.
        final MediaRouteSelector selector = mManager.getMediaRouteSelector();
        assertTrue(selector.hasControlCategory(
                CastMediaControlIntent.categoryForCast(mApp.getString(R.string.chromecast_app_id))));
        assertTrue(selector.hasControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO));
        assertTrue(selector.hasControlCategory(
                DialMediaControlIntent.categoryForDial(mApp.getString(com.talnemex.libdial.R.string.dial_app_id))));
    }

    @Test
    public void castDeviceChosenIsACastConnectionUntilUnselected() {
        final TestCastDevice tv = castDevice();
        // A device that is found but not chosen is no connection.
        assertEquals(MediaRouteManagerImpl.TYPE_NONE, mManager.getConnectionType());

        choose(tv);
        assertEquals(MediaRouteManagerImpl.TYPE_CHROMECAST, mManager.getConnectionType());
        assertTrue(mManager.isConnected());
        // what the stream requests read to ask for the stream made for casting
        assertTrue(MediaRouteConnectionHelper.getInstance().isChromecastConnected());

        mRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        idle();
        // Unselecting returns both the manager and the helper to no cast connection.
        assertEquals(MediaRouteManagerImpl.TYPE_NONE, mManager.getConnectionType());
        assertFalse(MediaRouteConnectionHelper.getInstance().isChromecastConnected());
    }

    @Test
    public void castDeviceOfAnotherReceiverApplicationIsNoConnection() {
        // The receiver id differs from the app's, so even a chosen device of this kind leaves
        // TYPE_NONE.
        choose(found(TestCastDevice.castDevice(mApp, "0F00BA44", "Kitchen TV")));
        assertEquals(MediaRouteManagerImpl.TYPE_NONE, mManager.getConnectionType());
    }

    @Test
    public void secondScreenCountsOnceItHasAPresentationDisplay() {
        // Created without a presentation display, so choosing it leaves TYPE_NONE until one is set
        // below.
        final TestCastDevice screen = found(TestCastDevice.secondScreen(mApp, "Projector", -1));
        choose(screen);
        assertEquals(MediaRouteManagerImpl.TYPE_NONE, mManager.getConnectionType());

        // addDisplay takes resource qualifiers for the new display and returns its id; giving the
        // route that display turns it into a remote display connection.
        screen.setPresentationDisplay(ShadowDisplayManager.addDisplay("w1920dp-h1080dp"));
        idle();
        assertEquals(MediaRouteManagerImpl.TYPE_REMOTE_DISPLAY, mManager.getConnectionType());
        assertFalse(mManager.isChromecastConnected());
        // RemoteDisplayManager holds the same route object the router returns, and holds none
        // after the unselect.
        assertSame(screen.route(mRouter), RemoteDisplayManager.getInstance().getSelectedRoute());

        mRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        idle();
        assertEquals(MediaRouteManagerImpl.TYPE_NONE, mManager.getConnectionType());
        assertNull(RemoteDisplayManager.getInstance().getSelectedRoute());
    }

    @Test
    public void chooserShowsTheVideoControllerOnlyForAConnectedCastDevice() {
        final CastMediaRouteDialogFactory factory = new CastMediaRouteDialogFactory();
        // assertSame on the class accepts exactly the plain fragment, not a subclass such as the
        // video one.
        assertSame(MediaRouteControllerDialogFragment.class, factory.onCreateControllerDialogFragment().getClass());

        choose(castDevice());
        // With a cast device chosen, the factory switches to the video controller fragment.
        assertTrue(factory.onCreateControllerDialogFragment() instanceof VideoMediaRouteControllerDialogFragment);
    }

    @Test
    public void controllerPlaysTheContentOnTheSecondScreensDisplay() {
        // The display exists before the device here, so the route has it from the moment it is
        // chosen.
        final int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        choose(found(TestCastDevice.secondScreen(mApp, "Projector", display)));

        final MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "Long Voyage");
        final MediaInfo movie = new MediaInfo.Builder("http://127.0.0.1:18080/streams/movie-42.m3u8")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegURL")
                .setMetadata(metadata)
                .build();
        mPage = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The page starts the controller for the movie from position 0; the intent it started is
        // then used to build the controller as the system would.
        mManager.startControlActivity(mPage.get(), movie, 0, true);
        mController = Robolectric.buildActivity(TvVideoCastControllerActivity.class,
                shadowOf(mPage.get()).getNextStartedActivity()).setup();

        // The controller's presentation is the latest dialog, and its display id must match the
        // one added above.
        final Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof TvPresentation);
        assertTrue(shown.isShowing());
        assertEquals(display, ((TvPresentation) shown).getDisplay().getDisplayId());
    }
}
