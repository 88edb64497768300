/*
 * Bridges the native media player back to the app. It routes native log lines into LogTv. It
 * copies each statistics sample into one shared PlayerQOS object and hands that object to its
 * listeners. It also answers the native side's configuration queries from app utilities and the
 * wrapped player: logging, adaptive ignore, player type, display size, proxy, preview state and
 * storages.
 */
package com.talnemex.libtvmediaplayer;

import android.graphics.Point;
import android.util.Log;

import com.mediaplayer.IMediaPlayerNativeExternal;
import com.mediaplayer.MediaPlayerNativeStatistic;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.managers.StorageMountManager;
import com.talnemex.libdeviceutils.DisplayUtils;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.utils.LogTv;

public class TalneMexMediaPlayerNativeInterface implements IMediaPlayerNativeExternal {
    private TalneMexMediaPlayerNative mImpl;
    /**
     * One PlayerQOS is reused for every sample, so each listener receives the same object every
     * time and its fields are overwritten by the next sample. A listener must copy any values it
     * wants to keep.
     */
    PlayerQOS mQOS = new PlayerQOS();

    public TalneMexMediaPlayerNativeInterface(TalneMexMediaPlayerNative impl) {
        mImpl = impl;
    }

    @Override
    public void OnLog(int level, String tag, String message) {
        // Only error, warning and info levels are forwarded; verbose, debug and any other level
        // are dropped.
        if (level == Log.ERROR) {
            LogTv.e(tag, message);
        } else if (level == Log.WARN) {
            LogTv.w(tag, message);
        } else if (level == Log.INFO) {
            LogTv.i(tag, message);
        }
    }

    @Override
    public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic statistic) {
        // With no listener list, nothing is copied and the sample is discarded.
        if (statistic == null || mQOS == null || mQOS.getListeners() == null) {
            return;
        }

        mQOS.mBufferLengthBytes = statistic.mBufferLengthBytes;
        mQOS.mBufferLengthChunks = statistic.mBufferLengthChunks;
        mQOS.mBufferLengthMsec = statistic.mBufferLengthMsec;
        mQOS.mBufferLengthPercents = statistic.mBufferLengthPercents;
        mQOS.mNetworkBandwidth = statistic.mNetworkBandwidth;
        mQOS.mStreamBandwidth = statistic.mStreamBandwidth;
        mQOS.mResolutionHeight = statistic.mResolutionHeight;
        mQOS.mResolutionWidth = statistic.mResolutionWidth;
        mQOS.mNetTotalTimeMs = statistic.mNetTotalTimeMs;
        mQOS.mNetStartTransferTimeMs = statistic.mNetStartTransferTimeMs;
        mQOS.mNetNameLookupTimeMs = statistic.mNetNameLookupTimeMs;
        mQOS.mNetConnectTimeMs = statistic.mNetConnectTimeMs;
        mQOS.mNetDownloadBytes = statistic.mNetDownloadBytes;
        mQOS.mNetStatusCode = statistic.mNetStatusCode;
        mQOS.mNetworkState = statistic.mNetworkState;
        mQOS.mRequestType = statistic.mRequestType;
        mQOS.mDRMType = statistic.mDRMType;
        mQOS.mFPS = statistic.mFPS;
        mQOS.mNetLocalIP = statistic.mNetLocalIP;
        mQOS.mNetPrimaryIP = statistic.mNetPrimaryIP;
        mQOS.mBufferingTimeSec = statistic.mBufferingTimeSec;

        // Listeners are called in list order, only after every field is copied, so each one sees a
        // complete sample.
        for (final PlayerQOS.IMediaPlayerQOSListener item : mQOS.getListeners()) {
            item.onNotify(mQOS);
        }
    }

    @Override
    public boolean isLogEnable() {
        return LogTv.isLogEnabled();
    }

    @Override
    public boolean isAdaptiveIgnore() {
        return PlayerUtils.isAdaptiveIgnore();
    }

    @Override
    public int getPlayerType() {
        return PlayerUtils.getPlayerType(1);
    }

    @Override
    public Point displaySize() {
        // Reads the maximum surface size for the application context.
        return DisplayUtils.getMaxSurfaceSize(ApplicationBase.getInstance());
    }

    @Override
    public String[] getProxy() {
        return PlayerUtils.getProxy();
    }

    @Override
    public boolean isPreview() {
        // Reports false when no player is wrapped.
        return mImpl != null && mImpl.isPreview();
    }

    @Override
    public Object[] storages() {
        // The storage list is handed over as a plain Object array.
        return StorageMountManager.getInstance().getStorages().toArray();
    }
}
