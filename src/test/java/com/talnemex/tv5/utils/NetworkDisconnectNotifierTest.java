/*
 * Follows connectivity from end to end under Robolectric. network() sets the fake active network
 * and sends the connectivity broadcast. online() waits until both connection managers report
 * connected mobile. wait() moves the main looper's fake clock. The backend replacement on port
 * 18080 answers the connectivity check, so stopping and restarting it shows that a network counts
 * only once the check answers. Alert intents are recorded from launch, and notices() counts those
 * whose title is the no-connection string.
 */
package com.talnemex.tv5.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talnemex.MainLooper;
import com.talnemex.connectivity.ConnectionStatus;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tv5.R;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.cattani.AppRun;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

/**
 * Connectivity as the app follows it: the system's network broadcasts reach both connection
 * managers, a network counts once the check URL (on the backend replacement) answers, and a loss
 * of more than five seconds brings up the no-connection notice.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDisconnectNotifierTest {

    private BackendServer mServer;
    private List<Intent> mAlerts;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
        AppRun.launch();
        mAlerts = AppRun.record(Actions.ALERT_NOTIFICATION);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void network(boolean connected) {
        // One flag drives both the detailed and the coarse state, so they always agree;
        // TYPE_MOBILE is what online() then waits for as CONNECTED_MOBILE.
        final NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        final Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the work the broadcast queued on the main looper, so the managers have seen the
        // change by the time network() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void online() throws InterruptedException {
        MainLooper.await(() -> ConnectionManager.getInstance().getStatus() == ConnectionManager.CONNECTED);
        MainLooper.await(() -> com.talnemex.connectivity.ConnectionManager.getStatus() == ConnectionStatus.CONNECTED_MOBILE);
    }

    private static void wait(int seconds) {
        // Advances only the main looper's fake clock and runs the delayed main-thread work that
        // falls due; no wall time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long notices() {
        final String title = RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection_title);
        return mAlerts.stream().filter(i -> title.equals(i.getStringExtra("title"))).count();
    }

    @Test
    public void aLossShowsTheNoticeAShortDropDoesNotAndANetworkCountsOnceTheCheckAnswers() throws Exception {
        network(true);
        online();
        // A two-second drop ends well before the five-second mark, so six further seconds online
        // must bring no notice.
        network(false);
        wait(2);
        network(true);
        online();
        wait(6);
        assertEquals(0, notices());

        network(false);
        // Both managers go offline as soon as the broadcast arrives; the notice comes only after
        // the delay.
        assertTrue(ConnectionManager.getInstance().isOffline());
        assertTrue(com.talnemex.connectivity.ConnectionManager.isOffline());
        wait(6);
        assertTrue(notices() > 0);

        // With the server down, the network is up but the check gets no answer, so the app must
        // still count itself offline.
        mServer.stop();
        network(true);
        // Real time, because wait() moves only the looper's clock and not wall time.
        Thread.sleep(500);
        wait(1);
        assertTrue(ConnectionManager.getInstance().isOffline());
        // The same port as before, so the next check reaches the server and online() can succeed.
        mServer = BackendServer.start(18080);
        wait(3);
        online();
    }
}
