/*
 * Launches the whole app with a backend rule and a local DIAL responder, then opens an active
 * MediaRouter scan with the DIAL selector. It checks that no Wi-Fi is seen yet, fakes the system's
 * connectivity change to Wi-Fi, and waits until a route matching the selector carries the
 * responder's box name.
 */
package com.talnemex.libdial.mediaroute;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.talnemex.MainLooper;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libdial.DialManager;
import com.talnemex.libdial.DialResponder;
import com.talnemex.tv5.cattani.AppRun;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * DIAL boxes while the app runs: Wi-Fi joined as the system reports it (the connection manager
 * counts it once its check URL answers, on an HTTP client thread) starts the search for boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJoinedTest {

    /**
     * As a JUnit rule, the backend's setup and teardown wrap each test.
     */
    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void boxIsFoundOnceWifiJoinsWithTheAppOpen() throws Exception {
        try (DialResponder box = new DialResponder()) {
            box.pointDiscoveryHere();
            AppRun.launch();
            // the route chooser open, searching
            final Context app = RuntimeEnvironment.getApplication();
            final MediaRouteSelector dial = DialManager.getInstance().getMediaRouteSelector();
            final MediaRouter router = MediaRouter.getInstance(app);
            // An empty callback is enough, because registering with the active-scan flag is what
            // makes MediaRouter ask its providers to discover.
            router.addCallback(dial, new MediaRouter.Callback() {
            }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            // Runs the posted main-thread work so the discovery request is in place before Wi-Fi
            // arrives.
            shadowOf(Looper.getMainLooper()).idle();
            // Before the broadcast the app sees no Wi-Fi, so a route found later comes from the
            // join.
            assertFalse(ConnectionManager.getInstance().isWifi());

            // Robolectric's ConnectivityManager shadow now reports an active, connected Wi-Fi
            // network. The CONNECTIVITY_ACTION broadcast below tells receivers to read it again.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The wait spans the connection check on the HTTP client thread and the search that
            // follows. It ends once a DIAL route has the responder's name.
            MainLooper.await(() -> router.getRoutes().stream().anyMatch(r -> r.matchesSelector(dial)
                    && "Living room box".equals(r.getName())));
        }
    }
}
