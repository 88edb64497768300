/*
 * Checks when UserVoteHelper broadcasts ACTION_SHOW_VOTE_FOR_US. setUp applies a new settings
 * revision and counts each broadcast in mOffers, launch reports an app start, and watch feeds one
 * completed watch to the helper and returns the offers seen so far. Each test asserts that count
 * after a sequence of launches and watches.
 */
package com.norvolin.tv.vote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.talnemex.TestApplication;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The vote offer as vote.LibraryInit sets it up at start, with the server's settings applied: 2
 * runs, 2 watches of at least 60 s, the offer after a watch of 120 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class UserVoteHelperTest {

    /**
     * Seeded from the clock in seconds and raised before each apply, so every setUp gives the
     * shared helper a revision it has not seen, which restarts its count, as the last test shows.
     */
    private static int sRevision = (int) (System.currentTimeMillis() / 1000);

    private final UserVoteHelper mHelper = UserVoteHelper.getInstance();
    private final AppLaunchListener mLaunches = new AppLaunchListener();
    private int mOffers;

    @Before
    public void setUp() {
        mHelper.applyVoteSettings(++sRevision, 2, 2, 60, 120, false);

        TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mOffers++;
            }
        }, new IntentFilter(UserVoteHelper.ACTION_SHOW_VOTE_FOR_US));
    }

    private void launch() {
        mLaunches.onForeground(null);
    }

    private int watch(long seconds, long bufferingSeconds) {
        final PlayerWatchInfo info = new PlayerWatchInfo();
        info.setPlayerType(2);
        info.setStoppedByUser(true);
        info.setWatchSeconds(seconds);
        info.setBufferingSeconds(bufferingSeconds);
        mHelper.onWatchComplete(info);
        // Runs the main looper's pending tasks so a broadcast posted by the helper reaches the
        // receiver before mOffers is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mOffers;
    }

    @Test
    public void theOfferComesOnceRunsAndWatchesAreReached() {
        launch();
        assertEquals(0, watch(200, 0));
        launch();
        assertEquals(1, watch(200, 0));

        // Once the offer is marked shown, another run and a long watch bring no second offer.
        mHelper.onVoteNotificationShown();
        launch();
        assertEquals(1, watch(200, 0));
    }

    @Test
    public void shortWatchesDoNotCountAndPoorOnesDoNotOffer() {
        launch();
        launch();
        // 30 s is under the 60 s minimum and is not counted; the 100 s watch after it counts but
        // is under the 120 s needed to offer.
        assertEquals(0, watch(30, 0));
        assertEquals(0, watch(100, 0));
        // counted (the second watch), but too short to offer
        assertEquals(0, watch(90, 0));
        // long enough, but buffered too long to offer
        assertEquals(0, watch(200, 10));
        assertEquals(1, watch(200, 0));
    }

    @Test
    public void aNewSettingsRevisionStartsTheCountAgain() {
        launch();
        launch();
        watch(200, 0);
        mHelper.applyVoteSettings(++sRevision, 2, 2, 60, 120, false);
        launch();
        assertEquals(0, watch(200, 0));
        launch();
        assertEquals(1, watch(200, 0));
    }
}
