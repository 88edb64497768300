/*
 * Runs DialManager against a DialResponder on 127.0.0.1. Discovery is pointed at the responder,
 * the connection is set to Wi-Fi, and a media router scan with the manager's selector waits for
 * the box's route. The test then checks that a route id saved as the earlier choice is reselected
 * when the box leaves and returns. It also checks that play posts the launch fields to the box and
 * that unselecting forgets the choice and clears the channel.
 */
package com.talnemex.libdial;

import com.talnemex.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouter;

import com.talnemex.TestApplication;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DialManagerTest {

    @Test
    public void boxChosenBeforeIsReselectedWhenItReturnsPlayLaunchesOnItAndUnselectForgetsIt() throws Exception {
        try (DialResponder box = new DialResponder()) {
            box.pointDiscoveryHere();
            TestConnection connection = TestConnection.install(ConnectionManager.CONNECTED_WIFI);
            final List<String> selected = new ArrayList<>();
            TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    selected.add(intent.getAction());
                }
            }, new IntentFilter(DialManager.ON_ROUTE_SELECTED));
            final List<String> beaconChannels = new ArrayList<>();
            final DialManager dial = DialManager.getInstance();
            // The service receives the channel on play and null once the route is unselected,
            // which the last check reads.
            dial.setService(beaconChannels::add);
            final MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
            // The callback does nothing; it is added with active scan so that routes matching the
            // selector are discovered.
            router.addCallback(dial.getMediaRouteSelector(), new MediaRouter.Callback() {
            }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            MainLooper.await(() -> boxRoute(router, dial) != null);
            assertFalse(dial.isConnected());

            // chosen in an earlier run; the box drops off the network and comes back
            PreferenceUtil.setString(DialManager.KEY_SELECTED_DIAL_SERVER, boxRoute(router, dial).getId());
            // Leaving Wi-Fi makes the box's route go away; back on Wi-Fi it is found again and,
            // since it matches the stored id, selected without any call to select.
            connection.change(ConnectionManager.CONNECTED);
            MainLooper.await(() -> boxRoute(router, dial) == null);
            connection.change(ConnectionManager.CONNECTED_WIFI);
            MainLooper.await(dial::isConnected);
            // The route name is the friendlyName from the responder's description.
            assertEquals("Living room box", dial.getRouteName());
            assertEquals(Arrays.asList(DialManager.ON_ROUTE_SELECTED), selected);

            dial.play("42", "user-7", false);
            MainLooper.await(() -> !box.posts.isEmpty());
            // Splitting the body at '&' into a set makes the check independent of field order.
            Set<String> launch = new HashSet<>(Arrays.asList(box.posts.poll().split("&")));
            assertEquals(new HashSet<>(Arrays.asList("LIVE=42", "USER=user-7", "COMMAND=PLAY")), launch);

            router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            MainLooper.await(() -> !dial.isConnected());
            assertFalse(PreferenceUtil.hasKey(DialManager.KEY_SELECTED_DIAL_SERVER));
            assertEquals(Arrays.asList("42", null), beaconChannels);
        }
    }

    /**
     * Returns the first route that matches the manager's selector, or null while the box is not
     * listed; the router's other routes are passed over.
     */
    private static MediaRouter.RouteInfo boxRoute(MediaRouter router, DialManager dial) {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(dial.getMediaRouteSelector())) {
                return route;
            }
        }
        return null;
    }
}
