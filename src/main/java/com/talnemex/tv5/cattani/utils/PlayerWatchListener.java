/*
 * Measures one playback session from player events and reports it when the player is released.
 * Playing time is summed from each start to the next pause or release, buffering time comes from
 * QoS updates, and two flags record a user stop and whether Wi-Fi stayed in use. On release these
 * values go into a PlayerWatchInfo that is passed to UserVoteHelper.
 */
package com.talnemex.tv5.cattani.utils;

import com.norvolin.tv.vote.PlayerWatchInfo;
import com.norvolin.tv.vote.UserVoteHelper;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;

import java.util.concurrent.TimeUnit;

public class PlayerWatchListener extends AbstractMediaPlayerEventsListener implements ConnectionManager.ConnectionStatusChangedCallback {

    /**
     * Summed over start/pause pairs and not reset by any method here.
     */
    private long mPlayingTimeMs = 0;
    private long mLastStartTime;
    private int mBufferingTimeSec;
    private boolean mStableWifiConnectionUsed;
    private boolean mStoppedByUser;

    private void updatePlayingTime() {
        // Zero means playback is not currently timed, so a pause followed by a release adds the
        // interval only once.
        if (mLastStartTime != 0) {
            mPlayingTimeMs += System.currentTimeMillis() - mLastStartTime;
            mLastStartTime = 0;
        }
    }

    public void handleQos(PlayerQOS qos) {
        // Replaces the stored value rather than adding to it, so the last QoS report counts.
        mBufferingTimeSec = qos.mBufferingTimeSec;
    }

    public void handleStoppedByUser() {
        mStoppedByUser = true;
    }

    @Override
    public void onConnectionStatusChanged(int newConnectionStatus) {
        // status 1 is a Wi-Fi connection
        mStableWifiConnectionUsed = mStableWifiConnectionUsed && newConnectionStatus == 1;
    }

    @Override
    public void onPause() {
        updatePlayingTime();
    }

    @Override
    public void onPrepared() {
        mStableWifiConnectionUsed = ConnectionManager.getInstance().isWifi();
    }

    @Override
    public void onRelease() {
        updatePlayingTime();
        PlayerWatchInfo watchInfo = new PlayerWatchInfo();
        // Buffering seconds are subtracted from played seconds, and toSeconds truncates. For
        // example, 95 000 ms played with 5 s buffering reports 90 watch seconds.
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
}
