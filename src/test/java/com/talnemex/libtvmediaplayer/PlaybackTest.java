/*
 * playThrough is shared by both tests. It records event names and new states from two listeners,
 * then drives the player from data source to stop. After each async call it waits with await until
 * the player reports that step done. It then compares both records with fixed lists and releases
 * the player. The two tests differ only in which class MediaPlayerCreationHelper creates.
 */
package com.talnemex.libtvmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.talnemex.MainLooper.await;

import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;
import com.talnemex.libmediaplayercommon.base.states.MediaPlayerStateMachineAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Playback as the player fragments drive it: the player of MediaPlayerCreationHelper, a stream
 * source set, prepared, started, paused, resumed, sought and stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PlaybackTest {

    private static final String URL = "http://127.0.0.1:18080/media/movies/movie-1/index.m3u8";

    /**
     * Copy-on-write lists tolerate adds from listener threads while the test thread reads them.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<Integer> mStates = new CopyOnWriteArrayList<>();

    private void playThrough(final TalneMexMediaPlayer player) throws Exception {
        player.addMediaPlayerEventsListener(new AbstractMediaPlayerEventsListener() {
            @Override public void onPrepared() { mEvents.add("prepared"); }
            @Override public void onStart() { mEvents.add("start"); }
            @Override public void onPause() { mEvents.add("pause"); }
            @Override public void onSeek(int position) { mEvents.add("seek " + position); }
            @Override public void onSeekComplete() { mEvents.add("seek complete"); }
            @Override public void onStop() { mEvents.add("stop"); }
        });
        player.addMediaPlayerStateChangeListener((oldState, newState) -> mStates.add(newState));

        player.setDataSource(new StreamSource(URL, 0, null, "movie-1"));
        player.prepareAsync();
        await(player::isPrepared);
        // resumeAsync also starts a freshly prepared player, and this is reported as a "start"
        // event.
        player.resumeAsync();
        await(player::isPlaying);
        player.pauseAsync();
        await(() -> !player.isPlaying());
        player.resumeAsync();
        await(player::isPlaying);
        player.seekToAsync(60_000);
        // Waits on the completion event rather than on the position, because the position check
        // below needs the seek finished.
        await(() -> mEvents.contains("seek complete"));
        assertTrue(player.getCurrentPosition() >= 60_000);
        player.stop();

        assertFalse(player.isPrepared());
        // Resuming after a pause reports "start" again, and the seek is reported with its target,
        // 60000.
        assertEquals(List.of("prepared", "start", "pause", "start", "seek 60000", "seek complete", "stop"), mEvents);
        // The seek adds no state, so the second STARTED is followed straight by STOPPED; the
        // release comes after this check and is not recorded.
        assertEquals(List.of(MediaPlayerStateMachineAdapter.STATE_INITIALIZED, MediaPlayerStateMachineAdapter.STATE_PREPARING,
                MediaPlayerStateMachineAdapter.STATE_PREPARED, MediaPlayerStateMachineAdapter.STATE_STARTED,
                MediaPlayerStateMachineAdapter.STATE_PAUSED, MediaPlayerStateMachineAdapter.STATE_STARTED,
                MediaPlayerStateMachineAdapter.STATE_STOPPED), mStates);
        player.release();
    }

    @Test
    public void libraryInitPlayerPlaysAStreamThroughEveryStep() throws Exception {
        final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
        // Without setMediaPlayerClass the helper creates TalneMexMediaPlayerNative.
        assertSame(TalneMexMediaPlayerNative.class, player.getClass());
        playThrough(player);
    }

    @Test
    public void defaultPlayerPlaysAStreamOverThePlatformPlayer() throws Exception {
        // Robolectric's platform player shadow plays only sources with registered media info; here
        // the source is 3,600,000 ms long (one hour) with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // From here on createMediaPlayer builds the plain TalneMexMediaPlayer over the platform
        // player.
        MediaPlayerCreationHelper.setMediaPlayerClass(TalneMexMediaPlayer.class);
        final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
        assertSame(TalneMexMediaPlayer.class, player.getClass());
        playThrough(player);
    }
}
