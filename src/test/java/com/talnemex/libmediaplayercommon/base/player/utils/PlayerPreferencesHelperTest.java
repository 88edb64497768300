/*
 * Tests how playback positions are saved and read back. putPlaybackToStorage saves a position and
 * duration per content id, either as a normal entry or for a download. getVodPosition returns the
 * pair as a two-element array. It returns an empty array when nothing is saved and the passed
 * defaults when the saved value is unusable. Saved entries are capped at the 200 most recent, and
 * saving an entry again makes it recent.
 */
package com.talnemex.libmediaplayercommon.base.player.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnemex.TestApplication;
import com.talnemex.libcommonutils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PlayerPreferencesHelperTest {

    @Test
    public void positionOfTheDownloadComesFirstAndBadValuesGiveTheDefaults() {
        // When nothing is saved, the result is an empty array, not the defaults.
        assertArrayEquals(new int[0], PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0));
        PlayerUtils.putPlaybackToStorage("movie-1", 5_000, 60_000, false);
        assertArrayEquals(new int[] {5_000, 60_000}, PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0));
        // The download position, saved with true, takes precedence over the earlier normal one.
        PlayerUtils.putPlaybackToStorage("movie-1", 7_000, 60_000, true);
        assertTrue(PlayerPreferencesHelper.hasOfflinePlaybackPosition("movie-1"));
        assertArrayEquals(new int[] {7_000, 60_000}, PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0));

        // a live stream saves -1, a stream of unknown length 0
        PlayerUtils.putPlaybackToStorage("channel-1", -1, 0, false);
        // The saved live position yields the passed defaults, here -1 and 90.
        assertArrayEquals(new int[] {-1, 90}, PlayerPreferencesHelper.getVodPosition("channel-1", -1, 90));
        // Writes straight to the key that getVodPosition reads for channel-2; a value that cannot
        // be parsed also yields the defaults.
        PreferenceUtil.setString("player_vod_position_channel-2", "garbage");
        assertArrayEquals(new int[] {-1, 90}, PlayerPreferencesHelper.getVodPosition("channel-2", -1, 90));

        // Removing the entry clears both the normal and the download position.
        PlayerPreferencesHelper.removeVodPosition("movie-1");
        assertArrayEquals(new int[0], PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0));
        assertFalse(PlayerPreferencesHelper.hasOfflinePlaybackPosition("movie-1"));
    }

    @Test
    public void onlyTheTwoHundredLatestSavedPositionsAreKept() {
        // Saves 202 ids, movie-0 through movie-201. Re-saving movie-1 after movie-150 makes it
        // newer than movie-2 through movie-150. The two oldest, movie-0 and movie-2, are then
        // dropped, while movie-1 keeps position 1 and movie-3 survives.
        for (int i = 0; i <= 201; i++) {
            PlayerUtils.putPlaybackToStorage("movie-" + i, i, 60_000, false);
            if (i == 150) {
                // saved again: now one of the latest
                PlayerUtils.putPlaybackToStorage("movie-1", 1, 60_000, false);
            }
        }
        assertArrayEquals(new int[0], PlayerPreferencesHelper.getVodPosition("movie-0", -1, 0));
        assertArrayEquals(new int[] {1, 60_000}, PlayerPreferencesHelper.getVodPosition("movie-1", -1, 0));
        assertArrayEquals(new int[0], PlayerPreferencesHelper.getVodPosition("movie-2", -1, 0));
        assertArrayEquals(new int[] {3, 60_000}, PlayerPreferencesHelper.getVodPosition("movie-3", -1, 0));
        assertArrayEquals(new int[] {201, 60_000}, PlayerPreferencesHelper.getVodPosition("movie-201", -1, 0));
    }
}
