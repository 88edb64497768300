/*
 * Plays a stream with a heartbeat listener whose href points at a RecordingServer. It checks the
 * requests the listener sends: a start, a watch about one interval later, and after stop an end
 * followed by nothing. The backend is started and an activity brought up first, so the app's
 * connectivity check reports online before playback.
 */
package com.talnemex.heartbeat;

import static com.talnemex.MainLooper.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talnemex.RecordingServer;
import com.talnemex.TestApplication;
import com.talnemex.connectivity.ConnectionManager;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.tv5.data.services.Heartbeat;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HeartbeatServiceTest {

    private BackendServer mBackend;

    @After
    public void tearDown() {
        // Stays null when BackendServer.start throws before the field is set.
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    @Test
    public void postsAtTheStreamIntervalWhilePlayingAndStopsWithPlayback() throws Exception {
        // the backend answers the app's connectivity check; the player screen is in the foreground
        mBackend = BackendServer.start(BackendServer.DEFAULT_PORT);
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> !ConnectionManager.isOffline());

        try (RecordingServer sink = new RecordingServer()) {
            // the stream's "heartbeat" (interval in seconds), as TvApplication.createHeartbeatService reads it
            final Heartbeat meta = new Heartbeat(sink.url("/v1/heartbeat?session=s1"), 1);
            final IMediaPlayerEventsListener heartbeat =
                    HeartbeatService.Companion.createIfValid(meta.getHref(), meta.getInterval(TimeUnit.MILLISECONDS));
            final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
            player.addMediaPlayerEventsListener(heartbeat);
            player.setDataSource(new StreamSource("http://127.0.0.1:18080/media/movies/movie-1/index.m3u8", 0, null, "movie-1"));
            player.prepareAsync();
            await(player::isPrepared);
            player.resumeAsync();

            final RecordingServer.Request start = sink.next(5000);
            assertNotNull(start);
            // The service appends its own parameters to the href's query, so the line starts with
            // the sink's session=s1.
            assertTrue(start.line, start.line.startsWith("GET session=s1&v=1&action=start&duration="));
            final RecordingServer.Request watch = sink.next(5000);
            assertNotNull(watch);
            assertTrue(watch.line, watch.line.contains("&action=watch&timestamp="));
            // For a 1000 ms interval the first watch must come at least 900 ms after the start,
            // which leaves some slack in timing.
            assertTrue(watch.atMs - start.atMs >= 900);

            player.stop();
            RecordingServer.Request end = sink.next(5000);
            // Watch requests already sent before stop are skipped until the end request arrives.
            while (end != null && end.line.contains("action=watch")) {
                end = sink.next(5000);
            }
            assertNotNull(end);
            assertTrue(end.line, end.line.contains("&action=end"));
            // No request for 2.5 s, more than two intervals, shows that the heartbeat stopped with
            // playback.
            assertNull(sink.next(2500));
            player.release();
        }
    }
}
