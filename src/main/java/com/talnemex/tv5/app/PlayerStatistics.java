package com.talnemex.tv5.app;

import android.content.Intent;
import android.os.Handler;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;
import com.talnemex.tv5.data.StreamLog;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.concurrent.TimeUnit;

/**
 * Media player events listener that broadcasts the statistics URLs of a {@link StreamLog}:
 * the start URL on data source set, the end URL on release and the timer URL periodically.
 * <p>
 * URLs are sent without checking the result, so a failed connection leads to
 * incomplete statistics.
 */
public class PlayerStatistics extends AbstractMediaPlayerEventsListener implements
        Runnable {
  private static final long MIN_TIMEOUT_MS = 1000;

  private final Handler mHandler;
  private final StreamLog mLog;
  private final TvLocalBroadcastManager mLocal;
  
  public PlayerStatistics(StreamLog log) {
    mLog = log;
    // Handler() binds to the Looper of the constructing thread. Construct on a thread with a
    // Looper; run() executes there.
    mHandler = new Handler();
    mLocal = TvLocalBroadcastManager.getInstance();
  }

  private void postTimerAction() {
    // With no valid timer URL nothing is posted, so periodic sends stop for good.
    if (!mLog.isTimerUrlValid()) {
      return;
    }
    // Removing first keeps at most one pending timer when onSetDataSource runs again.
    mHandler.removeCallbacks(this);
    mHandler.postDelayed(this, mLog.getTimerPeriod (
        TimeUnit.MILLISECONDS, MIN_TIMEOUT_MS));
  }
  
  private void sendUrl (String url) {
  	Intent intent = new Intent (ApplicationInit.ACTION_SEND_STATISTICS);
  	intent.putExtra ("url", url);
  	mLocal.sendBroadcast(intent);
  }
  
  private void stopTimer() {
    mHandler.removeCallbacks(this);
  }

  @Override
  public void onRelease() {
    if (mLog.isEndUrlValid()) {
      sendUrl(mLog.getEndUrl());
    }
    // The end URL goes out before the timer stops; any queued timer send is dropped.
    stopTimer();
  }

  public void onSetDataSource(IMediaPlayer mp, String url) {
    if (mLog.isStartUrlValid()) {
      sendUrl(mLog.getStartUrl());
    }
    postTimerAction();
  }

  @Override
  public void run() {
  	sendUrl(mLog.getTimerUrl());
    // Reposting after each send repeats the timer URL until onRelease or an invalid timer URL.
    postTimerAction();
  }
}
