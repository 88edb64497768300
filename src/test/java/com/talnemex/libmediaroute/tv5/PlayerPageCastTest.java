/*
 * Runs the app from its launcher against a test backend server and casts from a channel's player
 * page in three ways. openChannelPage starts the launcher, builds each activity it starts and asks
 * for the channel page by broadcast. The first test chooses a test cast device and checks what the
 * route controller loads; the other two choose a DIAL box through the page's router, before and
 * after the channel plays, and check the launch request the box receives. Each asynchronous step
 * is waited for with MainLooper.await.
 */
package com.talnemex.libmediaroute.tv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.talnemex.MainLooper;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libdial.DialManager;
import com.talnemex.libdial.DialResponder;
import com.talnemex.libdial.TestConnection;
import com.talnemex.libmediaremote.dialog.CastMediaRouteDialogFactory;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.mts.fragment.FragmentPageWithPlayer;
import com.talnemex.tv5.mts.fragment.PlayerPageTest;
import com.talnemex.tv5.mts.mvp.activities.LauncherActivity;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Casting from the player page of the app as it starts: the page's cast button offers the cast
 * device, the device is chosen there, and the channel the user then plays goes to the device under
 * the route controller, with the stream the backend gives for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageCastTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    private MediaRouter mRouter;
    private TestCastDevice mTv;

    @After
    public void tearDown() {
        // Either field may be unset when a test ends early, and the DIAL tests set mRouter but
        // never mTv, so both are checked before use.
        if (mRouter != null && !mRouter.getSelectedRoute().isDefault()) {
            mRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        if (mTv != null) {
            mRouter.removeProvider(mTv);
        }
    }

    @Test
    public void channelPlayedOnItsPageWhileCastingPlaysOnTheDevice() throws Exception {
        final FragmentActivity page = openChannelPage();
        mRouter = MediaRouter.getInstance(page);
        mTv = TestCastDevice.castDevice(page, page.getString(R.string.chromecast_app_id), "Living room TV");
        mRouter.addProvider(mTv);
        // Runs the router callbacks so the device's route exists before the menu is built.
        shadowOf(Looper.getMainLooper()).idle();

        final MenuBuilder menu = new MenuBuilder(page);
        // The options menu is created and prepared through the same panel callbacks the window
        // uses, so the cast button is set up as on screen.
        page.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        page.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        final MediaRouteActionProvider castButton = (MediaRouteActionProvider) MenuItemCompat
                .getActionProvider(menu.findItem(R.id.media_route_menu_item));
        // The page's cast button uses the app's dialog factory, and its selector matches the test
        // device's route, so the device is offered in its chooser.
        assertTrue(castButton.getDialogFactory() instanceof CastMediaRouteDialogFactory);
        assertTrue(mTv.route(mRouter).matchesSelector(castButton.getRouteSelector()));

        mRouter.selectRoute(mTv.route(mRouter));
        shadowOf(Looper.getMainLooper()).idle();
        // Play is pressed with the device chosen, and the page answers by starting the route
        // controller.
        page.findViewById(R.id.play_icon).performClick();
        MainLooper.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        final Intent controller = shadowOf(page).getNextStartedActivity();
        assertEquals(TvVideoCastControllerActivity.class.getName(), controller.getComponent().getClassName());

        final Activity shown = Robolectric.buildActivity(TvVideoCastControllerActivity.class, controller).setup().get();
        final VideoCastManager cast = VideoCastManager.getInstance();
        // Only the start of the content id is checked: the channel's stream URL on the test
        // backend.
        assertTrue(cast.getRemoteMediaInformation().getContentId()
                .startsWith("http://127.0.0.1:18080/media/channels/ch-news/index.m3u8"));
        // The channel is sent as a live stream, and its title comes from the backend's channel
        // data.
        assertTrue(cast.isRemoteStreamLive());
        assertEquals("Talnemex Новости", ((TextView) shown
                .findViewById(R.id.media_route_controller_media_title)).getText().toString());
    }

    @Test
    public void channelPlayedWhileABoxIsChosenIsLaunchedOnTheBox() throws Exception {
        // The responder acts as the DIAL box; try-with-resources closes it when the test ends, and
        // discovery is pointed at it and Wi-Fi reported before the app opens.
        try (DialResponder box = new DialResponder()) {
            box.pointDiscoveryHere();
            TestConnection.install(ConnectionManager.CONNECTED_WIFI);
            final FragmentActivity page = openChannelPage();
            chooseBox(page);
            // Play is pressed only once the DIAL manager reports the box connected.
            MainLooper.await(DialManager.getInstance()::isConnected);

            page.findViewById(R.id.play_icon).performClick();
            // The box's request is split into its parts and compared as a set, so their order does
            // not matter: the channel id, an empty user and the play command.
            assertEquals(new HashSet<>(Arrays.asList("LIVE=ch-news", "USER=", "COMMAND=PLAY")), launchedOnBox(page, box));
        }
    }

    @Test
    public void boxChosenWhileTheChannelPlaysOnItsPageGetsTheChannel() throws Exception {
        try (DialResponder box = new DialResponder()) {
            box.pointDiscoveryHere();
            TestConnection.install(ConnectionManager.CONNECTED_WIFI);
            final FragmentActivity page = openChannelPage();
            // The channel's player fragment is looked up once it exists, and its surface is
            // created so the player can start.
            MainLooper.await(() -> AppRun.page(page, FragmentPageWithPlayer.class) != null);
            final FragmentPageWithPlayer channel = AppRun.page(page, FragmentPageWithPlayer.class);
            PlayerPageTest.surfaceCreated(channel);
            // The box is chosen only while the player plays, so the channel it gets comes from the
            // running page.
            MainLooper.await(channel.getPlayer()::isPlaying);

            chooseBox(page);
            assertEquals(new HashSet<>(Arrays.asList("LIVE=ch-news", "USER=", "COMMAND=PLAY")), launchedOnBox(page, box));
        }
    }

    /** The box, found while the page's route chooser searches, chosen there. */
    private void chooseBox(FragmentActivity page) throws InterruptedException {
        mRouter = MediaRouter.getInstance(page);
        final MediaRouteSelector dial = DialManager.getInstance().getMediaRouteSelector();
        // The empty callback is added only for its active-scan flag, which makes the router search
        // for routes matching the DIAL selector.
        mRouter.addCallback(dial, new MediaRouter.Callback() {
        }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // Waits until such a route appears, then selects it.
        MainLooper.await(() -> boxRoute(dial) != null);
        mRouter.selectRoute(boxRoute(dial));
    }

    /** What the route controller the page starts launches on the box (the parts of its request). */
    private static Set<String> launchedOnBox(FragmentActivity page, DialResponder box) throws InterruptedException {
        MainLooper.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        // After the controller is built from the intent the page started, the first post the box
        // receives is taken and split at each "&".
        Robolectric.buildActivity(TvVideoCastControllerActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        MainLooper.await(() -> !box.posts.isEmpty());
        return new HashSet<>(Arrays.asList(box.posts.poll().split("&")));
    }

    /** The app from its launcher, then the player page of a channel opened by its tag. */
    private static FragmentActivity openChannelPage() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The launcher starts the main screen asynchronously; it is built from its intent once one
        // is recorded.
        MainLooper.await(() -> app.peekNextStartedActivity() != null);
        final FragmentActivity main = buildStarted(app.getNextStartedActivity());
        // the cast library comes up on the app's first screens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The broadcast names the channel by type and id under the player-with-details tag; the
        // main screen starts the player page, which is built and returned.
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("fr_tag_player_with_details")
                .putExtra("type", "channel").putExtra("id", "ch-news"));
        MainLooper.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return buildStarted(shadowOf(main).getNextStartedActivity());
    }

    private MediaRouter.RouteInfo boxRoute(MediaRouteSelector selector) {
        // The first route the selector matches, or null while none is known; chooseBox waits until
        // this is not null.
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (route.matchesSelector(selector)) {
                return route;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static FragmentActivity buildStarted(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component, so any activity the app
        // starts can be built from its own intent.
        final Class<? extends FragmentActivity> type =
                (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
