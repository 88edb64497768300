// Stand-in for the native player's MediaPlayerNativeStatistic: text statistic lines the player
// collects while statistics are on, and the QOS record it reports to IMediaPlayerNativeExternal.
package com.mediaplayer;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerNativeStatistic {

    private final List<String> mLines = new ArrayList<>();

    synchronized void add(String line) {
        mLines.add(line);
    }

    /**
     * Returns the lines collected since the last call and forgets them.
     */
    public synchronized String[] pull() {
        String[] lines = mLines.toArray(new String[0]);
        mLines.clear();
        return lines;
    }

    public static class QOSStatistic {
        public long mBufferLengthBytes;
        public int mBufferLengthChunks;
        public int mBufferLengthMsec;
        public int mBufferLengthPercents;
        /** Bits per second. */
        public int mNetworkBandwidth;
        /** Bits per second. */
        public int mStreamBandwidth;
        public int mResolutionHeight;
        public int mResolutionWidth;
        public int mNetTotalTimeMs;
        public int mNetStartTransferTimeMs;
        public int mNetNameLookupTimeMs;
        public int mNetConnectTimeMs;
        public long mNetDownloadBytes;
        public int mNetStatusCode;
        public int mNetworkState;
        public int mRequestType;
        public int mDRMType;
        public double mFPS;
        public String mNetLocalIP;
        public String mNetPrimaryIP;
        public int mBufferingTimeSec;
    }
}
