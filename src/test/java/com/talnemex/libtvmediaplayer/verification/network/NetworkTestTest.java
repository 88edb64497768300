/*
 * One test, with logging and the report flag turned on, prepares and releases a player, which
 * opens the speed test page of NetworkTest held in its static mWebView. The test reads that field
 * by reflection and feeds the page's console two messages through its WebChromeClient. It then
 * looks in the "AppBugsnag" log for a report holding both the player's steps and the speed result.
 * Last it checks the flag, the stored time of the next test and the cleared field. tearDown
 * switches both settings off.
 */
package com.talnemex.libtvmediaplayer.verification.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talnemex.TestApplication;
import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.utils.LogTv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NetworkTestTest {

    private static final String URL = "http://127.0.0.1:18080/media/movies/movie-1/index.m3u8";

    @After
    public void tearDown() {
        // Both settings are shared state, so tearDown restores them even when the test fails.
        LogTv.getEnabledPreference().setValue(false);
        PlayerUtils.needReport(false);
    }

    @Test
    public void playerReportRunsTheSpeedTestPageAndReportsItsConsole() throws Exception {
        // reports are written to the app's log (AppBugsnag), which the log setting turns on
        LogTv.getEnabledPreference().setValue(true);
        // a report of the next playback was asked for
        PlayerUtils.needReport(true);
        final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
        player.setDataSource(new StreamSource(URL, 0, null, "movie-1"));
        player.prepareAsync();
        // Runs the preparation posted to the main looper before the release.
        shadowOf(Looper.getMainLooper()).idle();
        // the report is sent when the player is released; it starts the speed test
        player.release();
        shadowOf(Looper.getMainLooper()).idle();

        // the page of the test: Robolectric's WebView loads nothing, so its console is played here
        final Field field = NetworkTest.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        // get(null) reads the field as a static, with no instance.
        final WebView page = (WebView) field.get(null);
        assertNotNull(page);
        // The page must have loaded a URL with an ID query; the assertion message shows that URL
        // on failure.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("?ID="));
        final WebChromeClient console = shadowOf(page).getWebChromeClient();
        console.onConsoleMessage(new ConsoleMessage("download: 12.5 Mbps", "", 1, ConsoleMessage.MessageLevel.LOG));
        // After this closing line the page reference is expected to be cleared and the report
        // logged.
        console.onConsoleMessage(new ConsoleMessage("This is the end.", "", 2, ConsoleMessage.MessageLevel.LOG));
        shadowOf(Looper.getMainLooper()).idle();

        String report = null;
        // If several log messages hold the speed result, the last one is kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppBugsnag")) {
            if (item.msg.contains("download: 12.5 Mbps")) {
                report = item.msg;
            }
        }
        assertNotNull(report);
        // The same message also carries the player's setDataSource line with the URL, so the
        // player's log and the speed result go out together.
        assertTrue(report, report.contains("setDataSource: " + URL));
        // Sending the report clears the flag.
        assertFalse(PlayerUtils.isNeedReport());
        // the next test is due in three days
        assertTrue(PreferenceUtil.getLong("SpeedTest", 0) > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2));
        assertTrue(field.get(null) == null);
    }
}
