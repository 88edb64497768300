/*
 * Tests PlayerUtils. The tests cover picking the video variant closest to a bandwidth, detecting
 * an audio-only selection, the precedence used to choose the player type, and which type a source
 * ends up with once prepared. Device extras go through PlayerInfoPreferenceUpdater as the app
 * saves them.
 */
package com.talnemex.libmediaplayercommon.base.player.utils;

import static com.talnemex.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.talnemex.TestApplication;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.info.PlayerInfoPreferenceUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PlayerUtilsTest {

    /**
     * The forced DRM flag and the temporary type outrank the saved type, so both are reset after
     * each test.
     */
    @After
    public void tearDown() {
        PlayerUtils.forceDrmPlayer(false);
        PlayerUtils.setTemporaryPlayerType(-1);
    }

    /**
     * Builds a video variant whose width is the 16:9 width for its height in integer math (720
     * gives 1280, 480 gives 853), with the bitrate as its id. Bitrate 0 is the auto variant.
     */
    private static PlayerTrackInfo video(int bitrate, int height) {
        return new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, false, bitrate, height + "p", null,
                height * 16 / 9, height, 0, String.valueOf(bitrate));
    }

    /** The extras of the server's player filter for this device, saved as the app saves them. */
    private static void deviceExtras(int filterHash, int playerType, String playerTypes) {
        // A new filter_hash drops a saved fallback type, as the end of the player-type test shows.
        final Bundle extras = new Bundle();
        extras.putInt("filter_hash", filterHash);
        extras.putInt("player_type", playerType);
        extras.putInt("drm_player_type", 3);
        extras.putString("player_types", playerTypes);
        extras.putInt("bandwidth_limit", 3_000_000);
        // Feeds the extras the way the app's updater receives them.
        new PlayerInfoPreferenceUpdater().onNext(extras);
    }

    @Test
    public void closestBandwidthSkipsAutoAndAudioOnlyVariantsAndTakesTheLowerOnATie() {
        // Index 0 is auto, 1 is audio-only at 1.2 Mb/s, 2 is 1.6 Mb/s and 3 is 0.8 Mb/s.
        final PlayerTrackInfo[] tracks = {
                video(0, 0),
                new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO, true, 1_200_000, "rus", "rus", 0, 0, 0, "a"),
                video(1_600_000, 720),
                video(800_000, 480),
        };
        // 1.2 Mb/s is 0.4 Mb/s from both 0.8 and 1.6, so the tie goes to the lower, index 3. The
        // audio entry at exactly 1.2 Mb/s is skipped.
        assertEquals(3, PlayerUtils.findClosestBandwidthIndex(tracks, 1_200_000));
        // Above every variant, the highest, index 2, is closest.
        assertEquals(2, PlayerUtils.findClosestBandwidthIndex(tracks, 5_000_000));
        // A target of 0 picks no variant.
        assertEquals(-1, PlayerUtils.findClosestBandwidthIndex(tracks, 0));
        // The mixed list gives false, while a lone video-type entry of 64 kb/s with zero width and
        // height gives true.
        assertFalse(PlayerUtils.isAudioSelected(tracks));
        assertTrue(PlayerUtils.isAudioSelected(new PlayerTrackInfo[] {
                new PlayerTrackInfo(PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO, true, 64_000, "audio", null, 0, 0, 0, "0")}));
    }

    @Test
    public void playerTypeIsTheForcedDrmThenTheTemporaryThenTheSavedThenTheDeviceOne() {
        // Device filter 1 gives native mediacodec as the player type and allows types 0, 2 and 3.
        deviceExtras(1, PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC, "0,2,3");
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC, PlayerUtils.getPlayerType());
        assertEquals(3_000_000, PlayerPreferencesHelper.getBandwidthLimit());
        // Native is not an allowed change under this filter.
        assertFalse(PlayerUtils.canChangePlayerType(PlayerUtils.PLAYER_TYPE_NATIVE));

        PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_ANDROID);
        // The temporary type overrides the saved platform type.
        PlayerUtils.setTemporaryPlayerType(PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC);
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC, PlayerUtils.getPlayerType());
        // Forcing the DRM player overrides both and gives NATIVE_MEDIACODEC_AUDIO.
        PlayerUtils.forceDrmPlayer(true);
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC_AUDIO, PlayerUtils.getPlayerType());
        PlayerUtils.forceDrmPlayer(false);
        PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_ANDROID);
        assertEquals(PlayerUtils.PLAYER_TYPE_ANDROID, PlayerUtils.getPlayerType());

        // the same filter again keeps the saved fallback; another filter forgets it
        deviceExtras(1, PlayerUtils.PLAYER_TYPE_NATIVE_MEDIACODEC, "0,2,3");
        // With the same hash 1, the saved platform type stays.
        assertEquals(PlayerUtils.PLAYER_TYPE_ANDROID, PlayerUtils.getPlayerType());
        deviceExtras(2, PlayerUtils.PLAYER_TYPE_NATIVE, "0,1");
        // Hash 2 forgets the saved type, so the device's native type applies.
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE, PlayerUtils.getPlayerType());
    }

    @Test
    public void theSourceChoosesBetweenTheNativeAndThePlatformPlayer() throws Exception {
        final String rtsp = "rtsp://127.0.0.1:18554/live/channel-1";
        final String dash = "http://127.0.0.1:18080/media/movies/movie-1/manifest.mpd";
        // Duration -1 for the live RTSP source and 60 s for the DASH one. The HLS URL gets no
        // media info here and is prepared by the native player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rtsp), new ShadowMediaPlayer.MediaInfo(-1, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dash), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // DASH sources take the DRM player type, set here to the platform one.
        PlayerUtils.setDRMPlayerType(PlayerUtils.PLAYER_TYPE_ANDROID);

        // An HLS playlist over HTTP goes to the native player.
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE, prepared("http://127.0.0.1:18080/media/movies/movie-1/index.m3u8"));
        // the native player plays no RTSP; DASH goes to the DRM player type
        assertEquals(PlayerUtils.PLAYER_TYPE_ANDROID, prepared(rtsp));
        assertEquals(PlayerUtils.PLAYER_TYPE_ANDROID, prepared(dash));
    }

    /**
     * Creates a player through the helper, prepares url, and releases the player before returning
     * the type it ended up with.
     */
    private static int prepared(String url) throws Exception {
        final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
        player.setDataSource(new StreamSource(url, 0, null, "content-1"));
        player.prepareAsync();
        await(player::isPrepared);
        final int type = player.getPlayerType();
        player.release();
        return type;
    }
}
