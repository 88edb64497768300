/*
 * Wraps one lazily created MediaPlayerNative that downloads content into player storage, exposed
 * to bound clients through LocalBinder. A client sets a DownloadListener, then calls
 * setDataSourceAndPrepareAcync and startDownload. The player's prepared, info and error callbacks
 * are forwarded to that listener. Notification title, subtitle and intent are stored by setters
 * and shown as a foreground notification; updateNotification then estimates speed and time left
 * from the first progress value it saw. Unbinding releases the player, and resetDownload also
 * clears the progress baseline and the notification.
 */
package com.talnemex.libtvmediaplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mediaplayer.MediaPlayerNative;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.notifications.NotificationsHelper;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.StorageTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.utils.LogTv;

import java.io.IOException;

/**
 * Service for downloading content into the player storage
 */
public class TalneMexMediaStorageService extends Service implements MediaPlayerNative.OnInfoListener,
        MediaPlayerNative.OnPreparedListener, MediaPlayerNative.OnErrorListener {
  public static final int STATE_ADDED = 1;
  public static final int STATE_DEFAULT = 0;
  public static final int STATE_ERROR = -1;
  public static final int STATE_ERROR_CONTENT_UNAVAILABLE = -7;
  public static final int STATE_ERROR_MEDIA_UNMOUNTED = -3;
  public static final int STATE_ERROR_NOT_ENOUGH_SPACE = -5;
  public static final int STATE_FINISHED = 4;
  public static final int STATE_IN_PROGRESS = 2;
  public static final int STATE_PAUSED = 3;
  public static final int STORAGE_EXTERNAL = 3;
  public static final int STORAGE_INTERNAL = 1;
  public static final int STORAGE_SD = 2;
  public static final int STORAGE_UKNOWN = 0;

  // Binder given to clients
  protected final IBinder mBinder = new LocalBinder();
  // Allows rebinding. 
  boolean mAllowRebind = false;

  private DownloadListener mDownloadListener = null;
  
  private MediaPlayerNative mPlayer = null;
  
  private String mTitle;
  private String mSubTitle;
  
  private NotificationCompat.Builder mNotification;
  /**
   * A value of -1 means no baseline yet: the next updateNotification records its progress and the
   * current time here and in mStartTime, and resetDownload restores -1.
   */
  private int mStartProgress=-1;
  private long mStartTime=0;
  
  PendingIntent mNotificationIntent;

  PendingIntent mPauseIntent;
  
  private static final int NOTIFICATION_ID = 999;
  
  /**
   * Class used for the client Binder.
   */
  public class LocalBinder extends Binder {
	  public TalneMexMediaStorageService getService() {
      // Return this instance of TalneMexMediaStorageService so clients can call public methods
      return TalneMexMediaStorageService.this;
    }
  }
  
  /**
   * START_STICKY asks the system to recreate the service after it is killed, delivering a null
   * intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    if(PlayerTestMode.getInstance().isTestMode()) {
      Toast.makeText(this, "TalneMexMediaStorageService starting", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onRebind(Intent intent) {
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // The player is released on unbind; returning false means onRebind is not called when a client
    // binds again.
    release();
    return mAllowRebind;
  }

  /**
   * Synchronized like createPlayer, so creating and releasing the player cannot interleave.
   */
  public synchronized void release() {
    reset();
    if (mPlayer != null) {
    	mPlayer.release();
    	mPlayer = null;
    }
  }

  private void createNotification(int pause_resume_icon, CharSequence pause_resume_msg) {

	  // A new builder replaces any earlier one; the two parameters are not read.
	  mNotification=NotificationsHelper.getInstance().getDefaultBuilder(this);

	  mNotification.setContentTitle(mTitle)
			  .setContentText(mSubTitle)
			  .setTicker(mTitle)
			  .setSmallIcon(android.R.drawable.stat_sys_download)
			  .setContentIntent(mNotificationIntent);

 	  // Indeterminate progress until the first updateNotification supplies real values.
 	  mNotification.setProgress(100, 0, true);

 	  // Later re-posts under the same id update the notification without alerting again.
 	  mNotification.setOnlyAlertOnce(true);

 	  startForeground(NOTIFICATION_ID, mNotification.build());

  }

  /**
   * Values are in megabytes. Example: baseline 10 MB, now 30 MB after 20 s, total 110 MB: left =
   * 80*1024 = 81920 KB, speed = 20*1024/20 = 1024 KB/s, timeLeft = 80 s.
   */
  public void updateNotification(int progress, int secondary_progress) {
      // The baseline is taken even when no notification exists yet.
      if(mStartProgress<0) {
          mStartProgress = progress;
          mStartTime = System.currentTimeMillis();
      }
      if (mNotification == null)
          return;
      String addString = "";
      // No time estimate until progress has moved past the baseline.
      if(progress - mStartProgress > 0) {
          int left = (secondary_progress - progress) * 1024;
          long currentTime = System.currentTimeMillis();
          // Whole seconds, so during the first second spendTime is 0 and the division below is
          // skipped.
          int spendTime = (int) ((currentTime - mStartTime)/1000);
          if(spendTime>0) {
              int speed = (progress - mStartProgress) * 1024 / spendTime;
              // a very slow download rounds the speed down to zero
              if (speed > 0) {
                  int timeLeft = left / speed;
                  // Turns the seconds left into an absolute end time and formats it relative to
                  // now.
                  addString = ", "+ DateUtils.getRelativeTimeSpanString(timeLeft*1000 + currentTime, currentTime, 0L, DateUtils.FORMAT_NUMERIC_DATE);
              }
          }
      }
      String mb = getResources().getString(R.string.mb);
      mNotification.setContentText(String.format("%d %s / %d %s", progress, mb, secondary_progress, mb)+ addString);
      // The total is used as the bar maximum, so the bar shows downloaded out of total.
      mNotification.setProgress(secondary_progress, progress, false);

      // Posting again with the same id replaces the shown notification.
      startForeground(NOTIFICATION_ID, mNotification.build());

    }


  public void cancelNotification() {
      stopForeground(true);
      // With the builder cleared, updateNotification does nothing until showNotification builds a
      // new one.
      mNotification=null;
  }

  public void setDownloadListener(DownloadListener downloadListener) {
    mDownloadListener = downloadListener;
  }

  /**
   * @return instance of media player
   */
  public MediaPlayerNative getPlayer() {
	  // Creates the player on first use; later calls return the same instance.
	  if (mPlayer == null) {
		  createPlayer();
	  }
	  return mPlayer;
  }

	@Override
	public boolean onError(MediaPlayerNative mediaPlayerNative, int what, int extra) {
		LogTv.d(this, "[TalneMexMediaStorageService] onError:" + what + " extra:" + extra);
		// Also called by this class with what and extra both 0 for local failures.
		if(mDownloadListener != null)
			mDownloadListener.onError(what, extra);
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayerNative mediaPlayerNative, int what, int extra) {
		LogTv.i(this, "[TalneMexMediaStorageService] onInfo: " + what + " extra: " + extra);
		// Only storage progress events are forwarded, with extra passed as the percent; any other
		// event is just logged.
		switch(what) {
		// storage download progress
		case TalneMexMediaPlayer.MEDIA_INFO_STORAGE_PROGRESS:
			if(mDownloadListener != null)
				mDownloadListener.onProgress(extra);
			break;
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayerNative mediaPlayerNative) {
		LogTv.d(this, "[TalneMexMediaStorageService] onPrepared");
		if(mDownloadListener != null)
			mDownloadListener.onPrepared();
	}
 
	private synchronized void createPlayer() {
		// Creates the player only once, but the context is set on every call.
		if (mPlayer == null) {
			mPlayer = TalneMexMediaPlayerNative.create(null);
		}
		
		Context context = ApplicationBase.getInstance().getApplicationContext();
		// Listeners are registered only when setContext returns true, and re-registered on each
		// call that succeeds.
		if(mPlayer.setContext(context))
		{
		    mPlayer.setOnInfoListener(this);
		    mPlayer.setOnPreparedListener(this);
		    mPlayer.setOnErrorListener(this);
		}
	}

	public PlayerTrackInfo[] getTracks() {
		createPlayer();
	    PlayerTrackInfo[] tracks = new PlayerTrackInfo[] {};
	    // Without a player the result is an empty array, never null.
	    if (mPlayer != null) {
	    	tracks = TalneMexMediaPlayerNative.toPlayerTracks(mPlayer.getTracks(), false);
	    }
	    return tracks;
	}
	
	/**
	 * get info about stored content
	 * @return array of StorageTrackInfo
	 */
	public StorageTrackInfo[] getStorageTracks() {
		return getStorageTrackById(null);
	}
	
	/**
	 * get info about stored content
	 * @return array of StorageTrackInfo
	 */
	public StorageTrackInfo[] getStorageTrackById(String storageId) {
		createPlayer();
		return getStorageTracks(storageId);
	}
	
	/**
	 * An IOException here is logged and reported to the DownloadListener as onError with what and
	 * extra both 0.
	 */
	public void setDataSourceAndPrepareAcync(String storageId, String uri) {
		createPlayer();
        try {
        	mPlayer.setDataSourceStorage(storageId, uri);
        	// Preparation completes asynchronously and is reported through onPrepared.
        	mPlayer.prepareAcyncStorage();
        } catch (IOException e) {
        	LogTv.e(this, "[TalneMexMediaStorageService] ERROR setDataSourceAndPrepareAsync: " + e.getMessage());
        	onError(mPlayer, 0, 0);
        }
	}
	
	/**
	 * Check is this file already downloaded
	 */
	public boolean isExistDownload(String storageId) {
		createPlayer();
		return mPlayer.isExistDownload(storageId);
	}
	
	public void removeDownload(String storageId) {
		createPlayer();
        mPlayer.removeStorage(storageId);
	}
	
	public void resetDownload() {
		// Order matters: the player is released, the speed baseline is cleared so the next
		// download measures afresh, then the foreground notification is removed.
		release();
		mStartProgress=-1;
		cancelNotification();
	}
	
	//External media player start download
	public void startDownload(int internetTimeout, int maxSpace) {
		// Any exception, not only IOException, is reported as onError(0, 0).
		try {
			createPlayer();
			if (mPlayer != null) {
				mPlayer.setStorage(internetTimeout);
				mPlayer.saveStorage(maxSpace);
			}
		} catch (Exception e) {
			LogTv.e(this, e);
			onError(mPlayer, 0, 0);
		}
	}
	
	/**
	 * Returns an empty array without a player or when the native query gives null or no entries;
	 * otherwise each entry's id, duration and expiration date are copied.
	 */
	private StorageTrackInfo[] getStorageTracks(String storageId) throws IllegalStateException {
	    StorageTrackInfo[] tracks = new StorageTrackInfo[] {};
        if(mPlayer == null) {
            return tracks;
        }
	    MediaPlayerNative.StorageInfo[] storageInfo = mPlayer.getStorageTracks(storageId);
	    if (storageInfo != null && storageInfo.length > 0) {
	        tracks = new StorageTrackInfo[storageInfo.length];
	        for (int i = 0, l = tracks.length; i < l; ++i) {
	        	tracks[i] = new StorageTrackInfo(
	        			storageInfo[i].mId,
	        			storageInfo[i].mDuration,
	        			storageInfo[i].mExpirationDate);
	        }
	    }
	    return tracks;
	  }

	public void reset() {
		if(mPlayer != null)
			mPlayer.reset();
	}

	public void setNotificationTitle(String title, String subTitle) {
		mTitle=title;
		mSubTitle=subTitle;
	}

	public void setNotificationIntent(PendingIntent intent) {
		mNotificationIntent=intent;
	}

	public void setPauseIntent(PendingIntent intent) {
		mPauseIntent=intent;
	}

	public void showNotification() {
		// Without a title nothing is shown, and updateNotification stays a no-op.
		if(TextUtils.isEmpty(mTitle))
			return;
		createNotification(android.R.drawable.ic_media_pause,"");
	}

	public interface DownloadListener {
		void onPrepared();
		/**
		 * Receives the extra value of each storage progress info event.
		 */
		void onProgress(int percent);
		void onError(int what, int extra);
	}
}
