/*
 * Tests how DialMediaRouteProvider drops routes. Each test starts from one box found by an active
 * scan while Wi-Fi is reported. Losing Wi-Fi removes every route at once. A box that stays silent
 * in a new scan keeps its route until REMOVE_UNAVAILABLE_DELAY has passed on the main looper.
 * After each test, discovery is stopped and the responder is closed.
 */
package com.talnemex.libdial.mediaroute;

import com.talnemex.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteSelector;

import com.talnemex.TestApplication;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libdial.DialResponder;
import com.talnemex.libdial.TestConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DialMediaRouteProviderTest {
    /**
     * Shared by every test; true makes it an active scan.
     */
    private static final MediaRouteDiscoveryRequest ACTIVE_SCAN = new MediaRouteDiscoveryRequest(
            new MediaRouteSelector.Builder().addControlCategory(DialMediaControlIntent.categoryForDial("TvApp")).build(),
            true);

    private DialResponder mBox;
    private TestConnection mConnection;
    private DialMediaRouteProvider mProvider;

    /**
     * Returns the number of routes the provider currently publishes.
     */
    private int routes() {
        return mProvider.getDescriptor().getRoutes().size();
    }

    @Before
    public void boxFound() throws Exception {
        mBox = new DialResponder();
        mBox.pointDiscoveryHere();
        mConnection = TestConnection.install(ConnectionManager.CONNECTED_WIFI);
        mProvider = DialMediaRouteProvider.newInstance();
        mProvider.onDiscoveryRequestChanged(ACTIVE_SCAN);
        // Each test starts only after the box has become a route.
        MainLooper.await(() -> routes() == 1);
    }

    @After
    public void stop() {
        // A null request stops discovery before the responder closes.
        mProvider.onDiscoveryRequestChanged(null);
        mBox.close();
    }

    @Test
    public void wifiLossDropsAllRoutesAtOnce() {
        // CONNECTED without Wi-Fi. TestConnection.change calls the callbacks synchronously, so the
        // routes are already gone without any looper step.
        mConnection.change(ConnectionManager.CONNECTED);
        assertEquals(0, routes());
    }

    @Test
    public void boxSilentInANewScanIsDroppedOnlyAfterTheDelay() {
        // Stopping and restarting the scan starts a new search, which the responder no longer
        // answers once answering is false.
        mProvider.onDiscoveryRequestChanged(null);
        mBox.answering = false;
        mProvider.onDiscoveryRequestChanged(ACTIVE_SCAN);

        // One millisecond short of the delay, the route is still listed. The final millisecond
        // removes it, so the delay is counted in milliseconds from the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DialMediaRouteProvider.REMOVE_UNAVAILABLE_DELAY - 1));
        assertEquals(1, routes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, routes());
    }
}
