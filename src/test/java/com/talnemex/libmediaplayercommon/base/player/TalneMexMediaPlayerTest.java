/*
 * Tests TalneMexMediaPlayer and its native subclass against Robolectric's ShadowMediaPlayer,
 * recording listener callbacks as short strings. The tests cover calls made before any underlying
 * player exists, a start position taken from the StreamSource, a listener that throws, and
 * restarting a completed stream. They also cover a codec failure that is hidden from the error
 * listener and moves later players to the platform player type. Tests that prepare through the
 * platform player first register media info for the URL.
 */
package com.talnemex.libmediaplayercommon.base.player;

import static com.talnemex.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;
import com.talnemex.libtvmediaplayer.TalneMexMediaPlayerNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TalneMexMediaPlayerTest {

    private static final String URL = "http://127.0.0.1:18080/media/movies/movie-1/index.m3u8";

    /**
     * Events heard by the listener added in recorded, in order.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Adds a listener that logs start, pause, seek with its position, stop, and error with its
     * what code, then returns the same player so calls can be chained.
     */
    private TalneMexMediaPlayer recorded(TalneMexMediaPlayer player) {
        player.addMediaPlayerEventsListener(new AbstractMediaPlayerEventsListener() {
            @Override public void onStart() { mEvents.add("start"); }
            @Override public void onPause() { mEvents.add("pause"); }
            @Override public void onSeek(int position) { mEvents.add("seek " + position); }
            @Override public void onStop() { mEvents.add("stop"); }
            @Override public void onError(int what, int extra) { mEvents.add("error " + what); }
        });
        return player;
    }

    @Test
    public void callsBeforeAPlayerExistsAreIllegalButListenersHearPauseAndStop() {
        // The cast shows that the helper builds the native subclass under the default player type.
        // Without a data source, no underlying player exists yet.
        final TalneMexMediaPlayerNative player = (TalneMexMediaPlayerNative) recorded(MediaPlayerCreationHelper.createMediaPlayer());
        // Calling start without a player does nothing: it throws no exception and records no start
        // event.
        player.start();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        // These calls throw IllegalStateException, yet pause and stop still reach the listeners,
        // as the final event list shows; the other calls record nothing.
        assertThrows(IllegalStateException.class, player::pause);
        assertThrows(IllegalStateException.class, player::stop);
        assertThrows(IllegalStateException.class, () -> player.seekTo(1000));
        assertThrows(IllegalStateException.class, player::getTracks);
        assertThrows(IllegalStateException.class, () -> player.selectBandwidth(800_000, 0));
        assertThrows(IllegalStateException.class, () -> player.selectLanguage("rus"));
        assertThrows(IllegalStateException.class, player::onSurfaceChanged);
        assertEquals(List.of("pause", "stop"), mEvents);
    }

    @Test
    public void aSourceStartsAtItsPositionAndAFailingListenerKeepsNoEventFromTheOthers() throws Exception {
        // 60 s of media with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        final TalneMexMediaPlayer player = new TalneMexMediaPlayer();
        // This listener is added first and throws from onStart.
        player.addMediaPlayerEventsListener(new AbstractMediaPlayerEventsListener() {
            @Override public void onStart() { throw new IllegalStateException("listener failed"); }
        });
        recorded(player);
        // where the viewer left the movie
        player.setDataSource(new StreamSource(URL, 30_000, null, "movie-1"));
        player.prepareAsync();
        await(player::isPrepared);
        // Once prepared and before start, the player already sits at the source's position.
        assertEquals(30_000, player.getCurrentPosition());

        player.start();
        assertTrue(player.isPlaying());
        // Only one start is recorded. The exception did not escape start, and the earlier throwing
        // listener did not keep the later one from hearing the event.
        assertEquals(List.of("start"), mEvents);
        player.pause();
        assertEquals(List.of("start", "pause"), mEvents);
        player.release();
    }

    @Test
    public void startingACompletedStreamSeeksToItsBeginning() throws Exception {
        // 1000 ms of media, so running the looper 1000 ms after start plays it to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final TalneMexMediaPlayer player = recorded(new TalneMexMediaPlayer());
        player.setDataSource(new StreamSource(URL, 0, null, "movie-1"));
        player.prepareAsync();
        await(player::isPrepared);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player.isComplete());

        // Starting a completed stream first seeks to 0, which puts seek 0 between the two starts
        // and resumes playback from the beginning.
        player.start();
        assertTrue(player.isPlaying());
        assertEquals(List.of("start", "seek 0", "start"), mEvents);
        assertEquals(0, player.getCurrentPosition());
        player.release();
    }

    @Test
    public void aCodecFailureIsKeptFromTheScreenAndLaterPlayersUseThePlatformPlayer() throws Exception {
        final TalneMexMediaPlayer player = recorded(MediaPlayerCreationHelper.createMediaPlayer());
        final List<Integer> shown = new ArrayList<>();
        // Records what the error listener would show; for a codec failure it must stay empty.
        player.setOnErrorListener((mp, what, extra) -> shown.add(what));
        player.setDataSource(new StreamSource(URL, 0, null, "movie-1"));
        player.prepareAsync();
        await(player::isPrepared);
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE, player.getPlayerType());

        // the native player reports that its decoder failed
        assertFalse(player.onError(player, TalneMexMediaPlayer.MEDIA_ERROR_CODEC_FAILED, 0));
        assertEquals(List.of(), shown);
        assertEquals(List.of("error 201"), mEvents);
        assertEquals(PlayerUtils.PLAYER_TYPE_ANDROID, PlayerUtils.getPlayerType());

        // The platform player needs media info for the URL before it can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        final TalneMexMediaPlayer next = MediaPlayerCreationHelper.createMediaPlayer();
        next.setDataSource(new StreamSource(URL, 0, null, "movie-1"));
        next.prepareAsync();
        await(next::isPrepared);
        // A player created after the failure uses the platform player type.
        assertEquals(PlayerUtils.PLAYER_TYPE_ANDROID, next.getPlayerType());
        player.release();
        next.release();
    }
}
