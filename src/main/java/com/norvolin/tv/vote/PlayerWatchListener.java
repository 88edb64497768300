/*
 * Adds up playing time across the start and pause cycles of one player, and on release reports a
 * PlayerWatchInfo to UserVoteHelper. Wall-clock time counts from each onStart until the next
 * onPause or onRelease. Buffering seconds, Wi-Fi state and the user-stop flag come from the other
 * callbacks and setters.
 */
package com.norvolin.tv.vote;

import com.talnemex.connectivity.ConnectionManager;
import com.talnemex.connectivity.ConnectionStatus;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;

import java.util.concurrent.TimeUnit;

public class PlayerWatchListener extends AbstractMediaPlayerEventsListener {

    /**
     * 0 means not currently playing. updatePlayingTime resets it, so a pause followed by a release
     * does not add the same interval twice.
     */
    private long mLastStartTime;
    private long mPlayingTimeMs = 0;
    private int mBufferingTimeSec;
    private boolean mStableWifiConnectionUsed;
    private boolean mStoppedByUser;

    private void updatePlayingTime() {
        if (mLastStartTime != 0) {
            mPlayingTimeMs += System.currentTimeMillis() - mLastStartTime;
            mLastStartTime = 0;
        }
    }

    public void handleQos(PlayerQOS playerQOS) {
        mBufferingTimeSec = playerQOS.mBufferingTimeSec;
    }

    public void handleStoppedByUser() {
        mStoppedByUser = true;
    }

    @Override
    public void onPause() {
        updatePlayingTime();
    }

    @Override
    public void onPrepared() {
        // Wi-Fi state is sampled once at prepare time; setStableWifiConnectionUsed can later only
        // clear it.
        mStableWifiConnectionUsed = ConnectionManager.getStatus() == ConnectionStatus.CONNECTED_WIFI;
    }

    @Override
    public void onRelease() {
        updatePlayingTime();

        PlayerWatchInfo watchInfo = new PlayerWatchInfo();
        // Buffering is subtracted from truncated playing seconds: 130500 ms played with 10 s
        // buffering gives 130 - 10 = 120 watch seconds.
        watchInfo.setWatchSeconds(TimeUnit.MILLISECONDS.toSeconds(mPlayingTimeMs) - mBufferingTimeSec);
        watchInfo.setBufferingSeconds(mBufferingTimeSec);
        watchInfo.setPlayerType(PlayerUtils.getPlayerType());
        watchInfo.setStableWifiConnectionUsed(mStableWifiConnectionUsed);
        watchInfo.setStoppedByUser(mStoppedByUser);

        UserVoteHelper.getInstance().onWatchComplete(watchInfo);
    }

    @Override
    public void onStart() {
        mLastStartTime = System.currentTimeMillis();
    }

    public void setStableWifiConnectionUsed(boolean wifiConnectionDuringPlayback) {
        mStableWifiConnectionUsed &= wifiConnectionDuringPlayback;
    }
}
