/*
 * Checks ServerAvailabilityChecker against a local responder. Two servers are checked for the
 * TvApp app: one whose apps URL answers, and one pointing at a path that does not. The per-server
 * callback records each result in order. The end callback snapshots the results seen so far, which
 * proves that every per-server result arrives before allServersChecked.
 */
package com.talnemex.libdial.discovering;

import com.talnemex.MainLooper;

import static org.junit.Assert.assertEquals;

import com.talnemex.TestApplication;
import com.talnemex.libdial.DialResponder;
import com.talnemex.libdial.data.DialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ServerAvailabilityCheckerTest {

    /**
     * Builds a server the way discovery would, from an advertisement of the responder's
     * description URL. The appsPath argument decides whether the app lookup reaches an answering
     * path.
     */
    private static DialServer server(DialResponder box, String name, String appsPath) {
        DialServer server = new DialServer(new BroadcastAdvertisement(box.url("/Device/Desc.xml"),
                InetAddress.getLoopbackAddress(), 0));
        server.setFriendlyName(name);
        server.setAppsUrl(box.url(appsPath));
        return server;
    }

    @Test
    public void boxIsAvailableOnlyWhileItsAppAnswersAndEachResultComesBeforeTheEnd() throws Exception {
        try (DialResponder box = new DialResponder()) {
            // LinkedHashMap keeps insertion order, so the string compared at the end also checks
            // the order of the callbacks.
            final Map<String, Boolean> results = new LinkedHashMap<>();
            final Map<String, Boolean> atEnd = new LinkedHashMap<>();
            ServerAvailabilityChecker checker = new ServerAvailabilityChecker(new ServerAvailabilityChecker.Callback() {
                @Override
                public void serverAvailabilityChecked(DialServer server, boolean available) {
                    results.put(server.getFriendlyName(), available);
                }

                @Override
                public void allServersChecked() {
                    // Copying here snapshots the results at the moment of the end call, so a
                    // result arriving later would be missing from atEnd.
                    atEnd.putAll(results);
                    atEnd.put("end", true);
                }
            }, "TvApp");

            // Both servers point at the same responder; only their apps path differs.
            checker.checkAvailabilityAsync(Arrays.asList(server(box, "app runs", "/apps"), server(box, "no app", "/gone")));
            // The checks run asynchronously, so this waits until the end callback has fired.
            MainLooper.await(() -> atEnd.containsKey("end"));

            // The server whose apps path is /gone is still reported, with false, rather than left
            // out.
            assertEquals("{app runs=true, no app=false, end=true}", atEnd.toString());
        }
    }
}
