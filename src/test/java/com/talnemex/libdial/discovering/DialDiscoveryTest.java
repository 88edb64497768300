/*
 * Checks DIAL discovery end to end against a local responder. With Wi-Fi reported as connected, an
 * active discovery request for the TvApp category makes the route provider send an SSDP search.
 * The box's answer becomes the single published route, with its id equal to DialResponder.UDN and
 * its name and description matching the responder's values.
 */
package com.talnemex.libdial.discovering;

import com.talnemex.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteSelector;

import com.talnemex.TestApplication;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libdial.DialResponder;
import com.talnemex.libdial.TestConnection;
import com.talnemex.libdial.mediaroute.DialMediaControlIntent;
import com.talnemex.libdial.mediaroute.DialMediaRouteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DialDiscoveryTest {

    @Test
    public void boxAnsweringTheSearchBecomesARoute() throws Exception {
        // Try-with-resources closes the responder even when an assertion fails.
        try (DialResponder box = new DialResponder()) {
            box.pointDiscoveryHere();
            // The status is set before the scan starts because routes depend on Wi-Fi;
            // DialMediaRouteProviderTest shows that losing Wi-Fi drops them all.
            TestConnection.install(ConnectionManager.CONNECTED_WIFI);
            DialMediaRouteProvider provider = DialMediaRouteProvider.newInstance();

            // The second argument, true, makes this an active scan.
            provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(new MediaRouteSelector.Builder()
                    .addControlCategory(DialMediaControlIntent.categoryForDial("TvApp")).build(), true));
            // Routes appear asynchronously, so this waits until at least one route is published.
            MainLooper.await(() -> !provider.getDescriptor().getRoutes().isEmpty());
            // A null request stops the scan before the route list is read.
            provider.onDiscoveryRequestChanged(null);

            // A zero timeout returns only a search that is already queued.
            String search = box.searches.poll(0, TimeUnit.SECONDS);
            // The search target must be the DIAL service type, with the header line ending in CRLF
            // as SSDP requires. Passing the search as the message shows the whole request if the
            // check fails.
            assertTrue(search, search.contains("ST: urn:dial-multiscreen-org:service:dial:1\r\n"));
            List<MediaRouteDescriptor> routes = provider.getDescriptor().getRoutes();
            // Exactly one route means the single answering box is not listed twice.
            assertEquals(1, routes.size());
            assertEquals(DialResponder.UDN, routes.get(0).getId());
            assertEquals("Living room box", routes.get(0).getName());
            assertEquals("Maker Box 2", routes.get(0).getDescription());
        }
    }
}
