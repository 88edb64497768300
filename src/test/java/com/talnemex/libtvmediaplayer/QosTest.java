/*
 * Two tests of playback QOS. The first prepares and starts a native player typed WV and collects
 * the DRM type of each QOS report. The second feeds fifty identical rows to a
 * TalneMexMediaPlayerReport and reads its text. tearDown turns off the shared report flag that the
 * second test turns on.
 */
package com.talnemex.libtvmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class QosTest {

    @After
    public void tearDown() {
        PlayerUtils.needReport(false);
    }

    @Test
    public void qosOfAPlayingStreamReachesItsListenersAndMarksAProtectedStream() throws Exception {
        final TalneMexMediaPlayerNative player = (TalneMexMediaPlayerNative) MediaPlayerCreationHelper.createMediaPlayer();
        player.setDrmType(TalneMexMediaPlayer.MEDIA_PLAYER_DRM_TYPE_WV);
        player.setDataSource(new StreamSource("http://127.0.0.1:18080/media/movies/movie-1/index.m3u8", 0, null, "movie-1"));
        player.prepareAsync();
        // Runs the preparation posted to the main looper before the listener is set and start is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Integer> drmTypes = new ArrayList<>();
        // The listener is set after preparing, so the list holds only reports sent once playback
        // starts.
        player.setOnQOSListener(qos -> drmTypes.add(qos.mDRMType));
        // Setting the DRM type alone does not mark the player protected.
        assertFalse(player.isProtected());

        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time must yield exactly two reports, both carrying the WV type;
        // after them the player counts as protected.
        assertEquals(List.of(TalneMexMediaPlayer.MEDIA_PLAYER_DRM_TYPE_WV, TalneMexMediaPlayer.MEDIA_PLAYER_DRM_TYPE_WV), drmTypes);
        assertTrue(player.isProtected());
        player.release();
    }

    @Test
    public void playerReportKeepsTheFirstAndTheLatestTwentyQosRows() {
        PlayerUtils.needReport(true);
        final TalneMexMediaPlayerReport report = new TalneMexMediaPlayerReport();
        report.init();
        final PlayerQOS qos = new PlayerQOS();
        // Each row adds 1 MiB, and the text shows a running total: after row 50 it is 50 × 1 MiB,
        // printed as 50.00 (mb).
        qos.mNetDownloadBytes = 1024 * 1024;
        for (int i = 0; i < 50; i++) {
            report.onNotify(qos);
        }
        final String text = report.toString();
        // Of the 50 rows, rows 1–20 and 31–50 are kept and rows 21–30 dropped; each assertion
        // message carries the row number and the whole text.
        for (int row : new int[] {1, 20, 31, 50}) {
            assertTrue(row + "\n" + text, text.contains("qos[" + row + "]"));
        }
        for (int row : new int[] {21, 30}) {
            assertFalse(row + "\n" + text, text.contains("qos[" + row + "]"));
        }
        assertTrue(text, text.contains("qos[50] 50.00 (mb)"));
    }
}
