/*
 * Snapshot of one playback session, used to decide whether it counts toward the vote prompt.
 * isGoodEnoughToCountWatch accepts player type 2 or 3, a stop by the user and enough watch
 * seconds. isPerfectWatch additionally demands at most 5 seconds of buffering and, when asked,
 * stable Wi-Fi.
 */
package com.norvolin.tv.vote;

public final class PlayerWatchInfo implements WatchInfo {

    /**
     * Inclusive limit: 5 seconds of buffering still passes, 6 does not.
     */
    private static final int MAX_BUFFERING_SECONDS_TO_NOTIFY = 5;

    private long mWatchSeconds;
    private long mBufferingSeconds;
    private int mPlayerType;
    private boolean mStoppedByUser;
    private boolean mStableWifiConnectionUsed;

    private boolean isGoodBuffering() {
        return mBufferingSeconds <= MAX_BUFFERING_SECONDS_TO_NOTIFY;
    }

    private boolean isGoodConnection(boolean isWifiRequired) {
        return !isWifiRequired || mStableWifiConnectionUsed;
    }

    private boolean isLongWatch(int minWatchSecondsToCount) {
        return mWatchSeconds >= minWatchSecondsToCount;
    }

    public void setBufferingSeconds(long bufferingTimeSec) {
        mBufferingSeconds = bufferingTimeSec;
    }

    public void setPlayerType(int type) {
        mPlayerType = type;
    }

    public void setWatchSeconds(long watchSeconds) {
        this.mWatchSeconds = watchSeconds;
    }

    public boolean isGoodPlayerUsed() {
        // Only these two type codes qualify; any other value, including the default 0, fails both
        // watch checks.
        return mPlayerType == 2 || mPlayerType == 3;
    }

    @Override
    public boolean isPerfectWatch(boolean requireWifi, int minWatchSecondsRequired) {
        return isGoodPlayerUsed()
                && mStoppedByUser
                && isLongWatch(minWatchSecondsRequired)
                && isGoodBuffering()
                && isGoodConnection(requireWifi);
    }

    @Override
    public boolean isGoodEnoughToCountWatch(int minWatchSecondsRequired) {
        // Same length test as isLongWatch, with no buffering or connection condition.
        return isGoodPlayerUsed()
                && mStoppedByUser
                && mWatchSeconds >= minWatchSecondsRequired;
    }

    public void setStoppedByUser(boolean stoppedByUser) {
        this.mStoppedByUser = stoppedByUser;
    }

    public void setStableWifiConnectionUsed(boolean wifiConnectionDuringPlayback) {
        mStableWifiConnectionUsed = wifiConnectionDuringPlayback;
    }

    @Override
    public String toString() {
        return "PlayerWatchInfo{" +
                "mWatchSeconds=" + mWatchSeconds +
                ", mBufferingSeconds=" + mBufferingSeconds +
                ", mPlayerType=" + mPlayerType +
                ", mStoppedByUser=" + mStoppedByUser +
                ", mStableWifiConnectionUsed=" + mStableWifiConnectionUsed +
                '}';
    }
}
