// Stand-in for the native player's IMediaPlayerNativeExternal: the callbacks the app gives the
// player for logging, QOS statistics and its settings.
package com.mediaplayer;

import android.graphics.Point;

public interface IMediaPlayerNativeExternal {

    void OnLog(int level, String tag, String message);

    void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic statistic);

    boolean isLogEnable();

    boolean isAdaptiveIgnore();

    int getPlayerType();

    Point displaySize();

    String[] getProxy();

    boolean isPreview();

    Object[] storages();
}
