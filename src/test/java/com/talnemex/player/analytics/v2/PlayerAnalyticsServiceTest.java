/*
 * Checks that a PlayerAnalyticsService, added as a listener of a TalneMexMediaPlayer, posts JSON
 * events to the URL it was given. It expects a start event carrying the session's parameters, then
 * heartbeats while playing, then a stop event when the player is stopped or reports an error. Each
 * test points the service at a RecordingServer and reads the recorded requests in arrival order
 * through event. The first test plays a prepared stream through resume and stop. The second
 * schedules a shadow media error and expects its codes in the stop event.
 */
package com.talnemex.player.analytics.v2;

import static com.talnemex.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnemex.RecordingServer;
import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.player.analytics.v2.data.PlayerAnalyticsDeviceType;
import com.talnemex.tv5.data.services.AnalyticsV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PlayerAnalyticsServiceTest {

    /**
     * Waits up to 5000 ms for the next recorded request and fails if none arrives or if its line
     * does not begin with the POST prefix for session s1. The rest of the line is then parsed as
     * the event's JSON object, so each call takes exactly one event, in the order the sink
     * received them.
     */
    private static JsonObject event(RecordingServer sink) throws InterruptedException {
        final RecordingServer.Request request = sink.next(5000);
        assertNotNull(request);
        assertTrue(request.line, request.line.startsWith("POST session=s1 "));
        return JsonParser.parseString(request.line.substring("POST session=s1 ".length())).getAsJsonObject();
    }

    @Test
    public void eventsOfAPlayingStreamGoToTheConfiguredUrlWithItsParameters() throws Exception {
        // Try-with-resources closes the sink even when an assertion fails partway through.
        try (RecordingServer sink = new RecordingServer()) {
            // the stream's "analytics_v2", as TvApplication.createAnalyticsV2Service passes it on
            final AnalyticsV2 config = new AnalyticsV2(sink.url("/v1/analytics?session=s1"), 1,
                    new AnalyticsV2.AdditionalParameters("registered", "user-1", "tv-app", "s1", "movie", "movie-1"));
            final AnalyticsV2.AdditionalParameters params = config.getParams();
            // The constructor is fed from the config object field by field. The interval read back
            // through getIntervalSec is 1 here, which lets a heartbeat follow the start within the
            // 5 s that each event wait allows.
            final PlayerAnalyticsService analytics = new PlayerAnalyticsService(RuntimeEnvironment.getApplication(),
                    config.getUrl(), params.getApplicationId(), config.getIntervalSec(), params.getUserType(),
                    params.getUserId(), PlayerAnalyticsDeviceType.SMARTTV, params.getWatchSessionId(),
                    params.getResourceUid(), params.getResourceType(), "1.0");
            final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
            player.addMediaPlayerEventsListener(analytics);
            player.setDataSource(new StreamSource("http://127.0.0.1:18080/media/movies/movie-1/index.m3u8", 0, null, "movie-1"));
            player.prepareAsync();
            // Resuming only after the player reports prepared makes the start event the first
            // request the sink sees.
            await(player::isPrepared);
            player.resumeAsync();

            final JsonObject start = event(sink);
            assertEquals("start", start.get("event").getAsString());
            // The first event of a session carries sequence 0.
            assertEquals(0, start.get("sequence").getAsInt());
            assertEquals("tv-app", start.get("application_id").getAsString());
            assertEquals("registered", start.get("user_type").getAsString());
            assertEquals("user-1", start.get("user_id").getAsString());
            // The device type enum is sent in lower case: SMARTTV arrives as "smarttv".
            assertEquals("smarttv", start.get("device_type").getAsString());
            assertEquals("s1", start.get("watch_session_id").getAsString());
            assertEquals("movie-1", start.get("resource_uid").getAsString());
            assertEquals("movie", start.get("resource_type").getAsString());

            final JsonObject beat = event(sink);
            assertEquals("heartbeat", beat.get("event").getAsString());
            assertEquals("playing", beat.get("player_state").getAsString());

            // Heartbeats already on their way can arrive before the stop event, so the loop skips
            // every heartbeat until a different event comes.
            player.stop();
            JsonObject stop = event(sink);
            while ("heartbeat".equals(stop.get("event").getAsString())) {
                stop = event(sink);
            }
            assertEquals("stop", stop.get("event").getAsString());
            // The stop event's duration must equal this fixed value for the played stream.
            assertEquals(3_600_000, stop.get("duration").getAsInt());
            // Released only after all events are read, while the sink is still open.
            player.release();
        }
    }

    @Test
    public void anErrorOfThePlayerEndsTheSessionWithItsCodes() throws Exception {
        final String url = "http://127.0.0.1:18080/media/movies/movie-2/index.m3u8";
        // A 60 000 ms shadow media item with an error scheduled at 500 ms, registered for this
        // stream URL, so the shadow player reports what 1 and extra -1004 once its clock reaches
        // that offset.
        final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        media.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media);
        try (RecordingServer sink = new RecordingServer()) {
            // Unlike the first test, the user is anonymous with a null user id, and the device
            // type is MOBILE.
            final PlayerAnalyticsService analytics = new PlayerAnalyticsService(RuntimeEnvironment.getApplication(),
                    sink.url("/v1/analytics?session=s1"), "tv-app", 60, "anonymous", null,
                    PlayerAnalyticsDeviceType.MOBILE, "s1", "movie-2", "movie", "1.0");
            // the player LibraryInit falls back to
            final TalneMexMediaPlayer player = new TalneMexMediaPlayer();
            player.addMediaPlayerEventsListener(analytics);
            player.setDataSource(new StreamSource(url, 0, null, "movie-2"));
            player.prepareAsync();
            await(player::isPrepared);
            player.start();
            // Advancing the main looper's clock by 500 ms reaches the scheduled error offset;
            // without this the error never fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            assertEquals("start", event(sink).get("event").getAsString());
            // The error ends the session: a stop event follows the start, carrying the player's
            // what and extra codes in a nested error object.
            final JsonObject stop = event(sink);
            assertEquals("stop", stop.get("event").getAsString());
            assertEquals(1, stop.getAsJsonObject("error").get("what").getAsInt());
            assertEquals(-1004, stop.getAsJsonObject("error").get("extra").getAsInt());
            player.release();
        }
    }
}
