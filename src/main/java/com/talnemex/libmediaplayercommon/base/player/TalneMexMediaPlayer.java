/*
 * Wraps one inner IMediaPlayer that is created on the first prepare call, and keeps surface,
 * volume, looping and similar settings so they can be applied to each new inner player in
 * preparePlayer. The wrapper registers itself as every callback listener of the inner player. Each
 * event except timed text goes first to the listener collector, which always holds the state
 * controller, and then to the single client listener of that kind. Asynchronous start, pause,
 * resume and seek requests run on a single-thread scheduled executor that is created on first use
 * and shut down by release. The data source is opened as a local file descriptor for "file" URIs
 * and passed as a StreamSource otherwise.
 */
package com.talnemex.libmediaplayercommon.base.player;

import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talnemex.libcommonutils.FileUtil;
import com.talnemex.libcommonutils.JavaUtils;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerStateChangeListener;
import com.talnemex.libmediaplayercommon.base.states.MediaPlayerStateMachineAdapter;
import com.talnemex.libmediaplayercommon.base.states.MediaPlayerStatesController;
import com.talnemex.utils.LogTv;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TalneMexMediaPlayer extends IMediaPlayerSettings
    implements IMediaPlayer, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
    IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnSeekCompleteListener,
    IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener,
    IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnTimedTextListener
{
  protected static final String HTTP = "http";
  public static final String LANGUAGE_ENG = "eng";
  public static final String LANGUAGE_RUS = "rus";
  public static final String UNDETERMINED_LANGUAGE = "und";

  public static final int EXPIRATION_DATE_NONE = -2;
  public static final int EXPIRATION_DATE_UKNOWN = -1;

  /**
   * These values are enum ordinals, so they change if the declaration order of DRMType changes;
   * the default type (unknown) maps to DRM_TYPE_NONE.
   */
  public static final int MEDIA_PLAYER_DRM_TYPE_UNKNOWN = IMediaPlayer.DRMType.DRM_TYPE_NONE.ordinal();
  public static final int MEDIA_PLAYER_DRM_TYPE_CENC = IMediaPlayer.DRMType.DRM_TYPE_CENC.ordinal();
  public static final int MEDIA_PLAYER_DRM_TYPE_WV = IMediaPlayer.DRMType.DRM_TYPE_WIDEVINE.ordinal();
  public static final int MEDIA_PLAYER_DRM_TYPE_PLAY_READY = IMediaPlayer.DRMType.DRM_TYPE_PLAYREADY.ordinal();
  public static final int MEDIA_PLAYER_DRM_TYPE_VMX = IMediaPlayer.DRMType.DRM_TYPE_VMX.ordinal();
  public static final int MEDIA_PLAYER_DRM_TYPE_MARLIN = IMediaPlayer.DRMType.DRM_TYPE_MARLIN.ordinal();
  public static final int MEDIA_PLAYER_DRM_CLEAR_KEY = IMediaPlayer.DRMType.DRM_TYPE_CLEARKEY.ordinal();
  public static final int MEDIA_PLAYER_DRM_TYPE_ADOBE_DRM = IMediaPlayer.DRMType.DRM_TYPE_ADOBEDRM.ordinal();

  public static final int MEDIA_DRM_ERROR_PROVISION = 1;
  public static final int MEDIA_DRM_ERROR_CERTIFICATE = 2;
  public static final int MEDIA_DRM_ERROR_CONTENT_NOT_ALLOWED = 3;
  public static final int MEDIA_DRM_ERROR_SECURITY = 4;
  public static final int MEDIA_DRM_ERROR_SECURITY_ROOT = 5;
  public static final int MEDIA_DRM_ERROR_SYSTEM_TIME = 6;
  public static final int MEDIA_DRM_ERROR_IO = 7;
  public static final int MEDIA_DRM_ERROR_OFFLINE_IO = 8;
  public static final int MEDIA_DRM_ERROR_NETWORK_IO = 9;
  public static final int MEDIA_DRM_ERROR_UNSUPPORTED = 10;

  public static final int MEDIA_INFO_DEVICE_DECODER_SUCCESS = -1300;
  public static final int MEDIA_INFO_DEVICE_DECODER_LAGGING = -1301;

  public static final int MEDIA_INFO_STORAGE_PROGRESS = -1200;
  public static final int MEDIA_INFO_EXTRA_DEVICE_PROVISION_PROGRESS = 1;
  public static final int MEDIA_INFO_FIRST_FRAME_RENDERED = -1202;
  public static final int MEDIA_INFO_NEED_RESTART = -1400;

  public static final int MEDIA_INFO_BANDWIDTH_PLAYBACK = -1101;
  public static final int MEDIA_INFO_BUFFERING = -1105;
  public static final int MEDIA_INFO_BUFFERING_START = 701;
  public static final int MEDIA_INFO_BUFFERING_END = 702;
  public static final int MEDIA_INFO_BUFFER_LENGTH = -1107;
  public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
  public static final int MEDIA_INFO_PLAYLIST_READY = -1110;
  public static final int MEDIA_INFO_QOS = -1103;

  public static final int MEDIA_ERROR_DEVICE_PROVISION = -2001;
  public static final int MEDIA_ERROR_DEVICE_NOT_SECURED = -2002;
  public static final int MEDIA_ERROR_CONTENT_NOT_ALLOWED = -2003;
  public static final int MEDIA_ERROR_CODEC_FAILED = 201;

  /**
   * Delay in milliseconds used by scheduleResume before the resume worker checks the state.
   */
  private static final int RESUME_TIMEOUT = 250;
  /**
   * Removed only when the URI starts with it; see setDataSource().
   */
  private static final String FILE_SCHEME = "file:";
  protected ArrayList<Stream> mSupportedProtocols;
  /**
   * Created in setDataSource(); client video-size callbacks are posted through it, and its pending
   * tasks are cleared on error, on release and when a new source is set.
   */
  protected DelayedActionController mVideoSizeChanged;
  /**
   * Receives each player event before the client listeners; the constructor adds the state
   * controller to it first.
   */
  protected final MediaPlayerEventsListenersCollector mListeners = new MediaPlayerEventsListenersCollector(this);
  protected StreamSource mStreamSource;
  protected IMediaPlayer mPlayerImpl;
  /**
   * Null until an async method first needs it, and set back to null by release, so a later async
   * call builds a fresh executor.
   */
  private ScheduledExecutorService mExecutor;
  protected final Runnable mPauseWorker;
  protected final Runnable mStartPauseWorker;
  protected final Runnable mResumeWorker;
  protected final Runnable mSeekWorker;
  /**
   * -1 means no seek is pending; volatile because callers write it and the executor thread reads
   * and clears it in mSeekWorker.
   */
  protected volatile int mPlaybackPosition;
  protected OnSourcePreparedListener mSourcePreparedListener;
  protected OnErrorListener mErrorListener;
  protected OnCompletionListener mCompletionListener;
  protected int mDrmType;
  private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;
  private IMediaPlayer.OnPreparedListener mPreparedListener;
  private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
  private IMediaPlayer.OnInfoListener mInfoListener;
  private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
  private IMediaPlayer.OnTimedTextListener mOnTimedTextListener;
  /**
   * Answers the readiness questions (prepared, complete, ready for pause, ready for duration) that
   * gate start, pause, resume and the position getters.
   */
  private final MediaPlayerStatesController mStatesController = new MediaPlayerStatesController();
  private SurfaceHolder mSurfaceHolder;
  private Surface mSurface;
  private String mLicenceServerUrl;
  private SurfaceView mSurfaceView;
  /**
   * Each of these cached settings uses -1 for "never set", and preparePlayer applies only values
   * >= 0 to a new inner player; looping and screen-on are stored as 1 or 0.
   */
  private float mLeftVolume;
  private float mRightVolume;
  private int mAudioType;
  private int mScalingMode;
  private int mLooping;
  private int mScreenOn;
  private int mCurrentBufferPercentage = 0;
  /**
   * Set after a start from startPauseAsync; the next buffering, info or video-size callback clears
   * it and queues a pause, and start() also clears it.
   */
  private boolean mDelayedPause;

  public TalneMexMediaPlayer()
  {
    super();

    // Registered before any client listener, so the state controller updates before clients are
    // notified of an event.
    mListeners.addListener(mStatesController);

    mLeftVolume = -1;
    mRightVolume = -1;
    mAudioType = -1;
    mScalingMode = -1;
    mLooping = -1;
    mScreenOn = -1;
    mSupportedProtocols = new ArrayList<Stream>();
    mDelayedPause = false;
    mDrmType = MEDIA_PLAYER_DRM_TYPE_UNKNOWN;
    mPlaybackPosition = -1;
    mExecutor = null;

    mPauseWorker = new Runnable()
    {
      @Override
      public void run()
      {
        // Runs on the executor thread, so the state is checked again here instead of when the
        // pause was requested.
        LogTv.d(this, "m_pauseWorker.run() ", isPlaying(), ",", mStatesController.isReadyForPause());
        try
        {
          if (isPlaying() && mStatesController.isReadyForPause())
            pause();
        } catch (Throwable ex)
        {
          // A Runnable passed to submit() keeps its exception in a Future that nothing reads, so
          // failures are logged here instead.
          LogTv.e(this, ex);
        }
      }
    };
    mStartPauseWorker = new Runnable()
    {
      @Override
      public void run()
      {
        LogTv.d(this, "m_startPauseWorker.run() ");
        try
        {
          // The flag is set after start() because start() clears it; in the opposite order the
          // delayed pause would be lost.
          start();
          mDelayedPause = true;
        } catch (Throwable ex)
        {
          LogTv.e(this, ex);
        }
      }
    };
    mResumeWorker = new Runnable()
    {
      @Override
      public void run()
      {
        LogTv.d(this, "m_resumeWorker.run() streamNotStarted:", mStatesController.streamNotStarted(), ", isStreamPaused:" + mStatesController.isStreamPaused());
        try
        {
          // Resumes only a stream that has not started or is paused, so a resume queued while
          // playback is already running does nothing.
          if (mStatesController.streamNotStarted() || mStatesController.isStreamPaused())
            start();
        } catch (Throwable ex)
        {
          LogTv.e(this, ex);
        }
      }
    };
    mSeekWorker = new Runnable()
    {
      @Override
      public void run()
      {
        LogTv.d(this, "m_seekWorker.run() called, m_seekTo = ", mPlaybackPosition);
        try
        {
          // Seeks only when a position is pending and clears it afterwards. If two requests for
          // 5000 and 9000 are queued before either runs, the first run seeks to 9000 and the
          // second finds -1 and does nothing.
          if(mPlaybackPosition != -1) {
            seekTo(mPlaybackPosition);
            mPlaybackPosition = -1;
          }
        } catch (Throwable ex)
        {
          LogTv.e(this, ex);
        }
      }
    };

    // Default protocols before any subclass changes the protected list: RTSP and HLS, both without
    // DRM.
    mSupportedProtocols.add(new Stream(StreamType.STREAM_TYPE_RTSP, DRMType.DRM_TYPE_NONE));
    mSupportedProtocols.add(new Stream(StreamType.STREAM_TYPE_HLS, DRMType.DRM_TYPE_NONE));
  }

  private ScheduledExecutorService getExecutor()
  {
    if (mExecutor == null)
      mExecutor = Executors.newSingleThreadScheduledExecutor();
    return mExecutor;
  }

  /**
   * Each teardown step has its own try block, so a failed stop or reset still lets the later steps
   * run. release() here is this class's release, so it also shuts down the executor and drops the
   * client listeners.
   */
  private void releasePlayer()
  {
    if (mPlayerImpl == null)
      return;

    try
    {
      if (isPlaying())
        stop();
    } catch (Throwable ignored)
    {
    }
    try
    {
      reset();
    } catch (Throwable ignored)
    {
    }

    try
    {
      release();
    } catch (Throwable ignored)
    {
    }
    mPlayerImpl = null;
  }

  public void addMediaPlayerEventsListener(IMediaPlayerEventsListener listener)
  {
    if (listener == null)
      return;

    mListeners.addListener(listener);
  }

  public void addMediaPlayerStateChangeListener(IMediaPlayerStateChangeListener listener)
  {
    if (listener == null)
      return;

    // Wraps the state-change listener so it is fed by the same event stream as the events
    // listeners.
    addMediaPlayerEventsListener(new MediaPlayerStateMachineAdapter(listener));
  }

  @Override
  public boolean canPause()
  {
    return mPlayerImpl != null && mPlayerImpl.canPause();
  }

  @Override
  public boolean canSeekBackward()
  {
    return mPlayerImpl != null && mPlayerImpl.canSeekBackward();
  }

  @Override
  public boolean canSeekForward()
  {
    return mPlayerImpl != null && mPlayerImpl.canSeekForward();
  }

  /**
   * preparePlayer already assigns mPlayerImpl and sets the data source, so the returned player is
   * already the current one when this returns.
   */
  protected IMediaPlayer createNewPlayer(StreamSource streamSource) throws IOException, IllegalStateException
  {
    IMediaPlayer playerImpl = new AndroidMediaPlayer();
    preparePlayer(playerImpl);
    return playerImpl;
  }

  public int getAudioSessionId()
  {
    return mPlayerImpl == null ? 0 : mPlayerImpl.getAudioSessionId();
  }

  /**
   * Fixed value; it does not depend on the inner player.
   */
  public int getBufferingTimeSecPerHour()
  {
    return 3600;
  }

  @Override
  public int getBufferPercentage()
  {
    return mPlayerImpl == null ? 0 : mPlayerImpl.getBufferPercentage();
  }

  public int getCurrentPosition()
  {
    if (mPlayerImpl == null)
      return 0;
    // Reports 0 until the state controller allows duration queries, so callers get 0 rather than a
    // call to the inner player in an early or released state.
    return (!mStatesController.isReadyForGetDuration() ? 0 : mPlayerImpl.getCurrentPosition());
  }

  public int getDuration()
  {
    if (mPlayerImpl == null)
      return 0;
    return (!mStatesController.isReadyForGetDuration() ? 0 : mPlayerImpl.getDuration());
  }

  @Override
  public int getPlayerType()
  {
    // -1 means there is no inner player; onPrepared compares this value with 2 and 3.
    return mPlayerImpl != null ? mPlayerImpl.getPlayerType() : -1;
  }

  @SuppressWarnings("unused")
  public PlayerTrackInfo[] getSourceTracks(String language, String encoding) throws IllegalStateException
  {
    return new PlayerTrackInfo[0];
  }

  public String[] getStatistic() {
    return mPlayerImpl != null ? mPlayerImpl.getStatistic() : null;
  }

  public String getStreamUri()
  {
    return mStreamSource != null ? mStreamSource.getUri() : null;
  }

  /**
   * Returns the live list, not a copy, so changes made by the caller change the protocols this
   * player reports.
   */
  public final ArrayList<Stream> getSupportedProtocols()
  {
    return mSupportedProtocols;
  }

  public PlayerTrackInfo[] getTracks() throws IllegalStateException
  {
    // Unlike the size and position getters, which return 0, this throws when there is no inner
    // player.
    if (mPlayerImpl == null)
      throw new IllegalStateException();

    return mPlayerImpl.getTracks();
  }

  public int getVideoHeight()
  {
    return mPlayerImpl == null ? 0 : mPlayerImpl.getVideoHeight();
  }

  public int getVideoWidth()
  {
    return mPlayerImpl == null ? 0 : mPlayerImpl.getVideoWidth();
  }

  public boolean isComplete()
  {
    return mStatesController.isComplete();
  }

  public boolean isPlaying()
  {
    return mPlayerImpl != null && mPlayerImpl.isPlaying();
  }

  public boolean isPrepared()
  {
    return mStatesController.isPrepared();
  }

  /**
   * The collector and the client listener are notified before the delayed pause is consumed, so
   * the pause is queued only after both have seen this update.
   */
  public void onBufferingUpdate(IMediaPlayer mp, int percent)
  {
    mCurrentBufferPercentage = percent;
    mListeners.onBufferingUpdate(percent);

    if (mBufferingUpdateListener != null)
      mBufferingUpdateListener.onBufferingUpdate(mp, percent);

    if (mDelayedPause)
    {
      mDelayedPause = false;
      pauseAsync();
    }
  }

  @Override
  public void onCompletion(IMediaPlayer mp)
  {
    mListeners.onCompletion();
    if (mCompletionListener != null)
      mCompletionListener.onCompletion(mp);
  }

  public boolean onError(IMediaPlayer mp, int what, int extra)
  {
    // Pending video-size callbacks are dropped so none reaches the client after an error.
    mVideoSizeChanged.clearTasks();
    mListeners.onError(what, extra);

    // Codec failures and the case with no client listener both return false without asking the
    // client; the collector has already been told of every error.
    if (mErrorListener == null || what == MEDIA_ERROR_CODEC_FAILED)
      return false;

    return mErrorListener.onError(mp, what, extra);
  }

  public boolean onInfo(IMediaPlayer mp, int what, int extra)
  {
    mListeners.onInfo(what, extra);
    if (mDelayedPause)
    {
      mDelayedPause = false;
      pauseAsync();
    }

    // Returns true only when a client info listener exists and reports the event as handled.
    return (mInfoListener != null) && mInfoListener.onInfo(mp, what, extra);
  }

  public void onPrepared(IMediaPlayer mp)
  {
    mCurrentBufferPercentage = 0;
    mListeners.onPrepared();

    // The client receives this wrapper, not the inner player, as the prepared player.
    if (mPreparedListener != null)
      mPreparedListener.onPrepared(this);

    // player types other than 2 and 3 get the first-frame event right after preparation
    int playerType = getPlayerType();
    if (playerType != 2 && playerType != 3)
      onInfo(mp, MEDIA_INFO_FIRST_FRAME_RENDERED, 0);
  }

  public void onSeekComplete(IMediaPlayer mp)
  {
    mListeners.onSeekComplete();
    if (mSeekCompleteListener != null)
      mSeekCompleteListener.onSeekComplete(mp);
  }

  public void onTimedText(IMediaPlayer mp, String text)
  {
    if (mOnTimedTextListener != null)
      mOnTimedTextListener.onTimedText(mp, text);
  }

  @Override
  public void onVideoSizeChanged(final IMediaPlayer mp, final int width, final int height)
  {
    // The collector is told at once, while the client listener gets the change later through
    // mVideoSizeChanged.
    mListeners.onVideoSizeChanged(width, height);

    if (mDelayedPause)
    {
      mDelayedPause = false;
      pauseAsync();
    }

    if (mVideoSizeChangedListener == null)
      return;

    mVideoSizeChanged.postTask(new Runnable()
    {
      @Override
      public void run()
      {
        // Checked again when the task runs because release can clear the listener between posting
        // and running.
        if (mVideoSizeChangedListener != null)
          mVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
      }
    });
  }

  public void pause() throws IllegalStateException
  {
    // Listeners are told of the pause before the player check, so they see it even when this then
    // throws.
    mListeners.onPause();

    if (mPlayerImpl == null)
      throw new IllegalStateException();

    mPlayerImpl.pause();
  }

  public void pauseAsync()
  {
    LogTv.d(this, "pauseAsync");
    // Only queues the work; the pause happens later on the executor thread, if mPauseWorker's
    // checks pass.
    getExecutor().submit(mPauseWorker);
  }

  @Override
  public void prepare() throws IllegalStateException, IOException
  {
    // The synchronous path notifies before creating the player, while prepareAsync creates it
    // first and notifies afterwards.
    mListeners.onPrepareSync();
    if (mPlayerImpl == null)
      mPlayerImpl = createNewPlayer(mStreamSource);

    mPlayerImpl.prepare();
  }

  @Override
  public void prepareAsync() throws IllegalStateException, IOException
  {
    if (mPlayerImpl == null)
      mPlayerImpl = createNewPlayer(mStreamSource);

    mListeners.onPrepareAsync();

    try
    {
      // On failure the inner player is torn down through releasePlayer, which also clears the
      // client listeners and the executor, and then the exception is passed on to the caller.
      mPlayerImpl.prepareAsync();
    } catch (IllegalStateException ex)
    {
      releasePlayer();
      throw ex;
    } catch (IOException ex)
    {
      releasePlayer();
      throw ex;
    }
  }

  /**
   * Subscribes this wrapper to every callback, applies the cached settings, sets the player as
   * current and then sets the data source. The assignment must come before setDataSource() because
   * that method uses mPlayerImpl.
   */
  protected void preparePlayer(IMediaPlayer player) throws IOException
  {
    player.setOnVideoSizeChangedListener(this);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnSeekCompleteListener(this);
    player.setOnBufferingUpdateListener(this);
    player.setOnErrorListener(this);
    player.setOnInfoListener(this);
    player.setOnTimedTextListener(this);
    if (mSurface != null)
      player.setSurface(mSurface);

    if (mSurfaceView != null)
      player.setSurfaceView(mSurfaceView);

    if (mSurfaceHolder != null)
      player.setDisplay(mSurfaceHolder);

    // setVolume caches values only while there is no inner player, so only a volume set at such a
    // time is applied here.
    if (mLeftVolume >= 0)
      player.setVolume(mLeftVolume, mRightVolume);

    if (mAudioType >= 0)
      player.setAudioStreamType(mAudioType);

    if (mScalingMode >= 0)
      player.setVideoScalingMode(mScalingMode);

    if (mLooping >= 0)
      player.setLooping(mLooping > 0);

    if (mScreenOn >= 0)
      player.setScreenOnWhilePlaying(mScreenOn > 0);

    // Passed even when null; like volume, the URL is cached only while no inner player exists.
    player.setLicenceServer(mLicenceServerUrl);

    mPlayerImpl = player;
    setDataSource();
  }

  protected void recreateMediaPlayer()
  {
    LogTv.d(this, "recreateMediaPlayer");
    // The old inner player is reset and released directly, not through this class's reset and
    // release, so listeners are not notified and the executor and client listeners are kept.
    try
    {
      if (mPlayerImpl != null)
      {
        mPlayerImpl.reset();
        mPlayerImpl.release();
        mPlayerImpl = null;
      }
    } catch (Exception ex)
    {
      LogTv.e(this, ex);
    }
    if (mStreamSource != null) try
    {
      // The pending position, which may be -1, becomes the new source's start position.
      mStreamSource.setSeekPositionMs(mPlaybackPosition);
      LogTv.d(this, "create new and prepare! seek to position: ", mStreamSource.getSeekPositionMs());
      mPlayerImpl = createNewPlayer(mStreamSource);
      // mPlayerImpl is already set here, so prepareAsync prepares this player and does not create
      // another one.
      prepareAsync();
    } catch (IllegalStateException | IOException ex)
    {
      LogTv.e(this, ex);
      // If the error listener is present and returns true, nothing more happens; otherwise the
      // completion listener, if any, is called.
      if (mErrorListener != null && mErrorListener.onError(mPlayerImpl, -1010, 0));
      else if (mCompletionListener != null)
        mCompletionListener.onCompletion(mPlayerImpl);
    }
  }

  @Override
  public void release()
  {
    if (mExecutor != null)
    {
      // shutdownNow drops queued async work and interrupts a running worker.
      mExecutor.shutdownNow();
      mExecutor = null;
    }

    if (mVideoSizeChanged != null)
      mVideoSizeChanged.clearTasks();

    mListeners.onRelease();

    // The timed-text and source-prepared listeners are not cleared here.
    mPreparedListener = null;
    mBufferingUpdateListener = null;
    mCompletionListener = null;
    mSeekCompleteListener = null;
    mErrorListener = null;
    mInfoListener = null;
    mVideoSizeChangedListener = null;

    if (mPlayerImpl != null)
    {
      mPlayerImpl.release();
      mPlayerImpl = null;
    }
  }

  @SuppressWarnings("unused")
  public void removeMediaPlayerEventsListener(IMediaPlayerEventsListener listener)
  {
    if (listener == null)
      return;

    mListeners.removeListener(listener);
  }

  public void reset()
  {
    // Keeps the inner player: only the collector and the player itself are reset, so a new data
    // source can be set on the same player.
    if (mListeners != null)
      mListeners.onReset();
    if (mPlayerImpl != null)
      mPlayerImpl.reset();
  }

  public void resumeAsync()
  {
    LogTv.d(this, "resumeAsync");
    getExecutor().submit(mResumeWorker);
  }

  public void scheduleResume()
  {
    LogTv.d(this, "scheduleResume");
    // The state is read when the timer fires, 250 ms later, not when this is called.
    getExecutor().schedule(mResumeWorker, RESUME_TIMEOUT, TimeUnit.MILLISECONDS);
  }

  public void seekTo(int position) throws IllegalStateException
  {
    if (mPlayerImpl == null)
      throw new IllegalStateException();

    LogTv.d(this, "seek to: ", position);
    mListeners.onSeek(position);
    mPlayerImpl.seekTo(position);
  }

  public void seekToAsync(int position)
  {
    LogTv.d(this,"onSeekTo, pos = ", position);
    // Negative positions are ignored, and -1 could not be stored as a request because it means no
    // pending seek.
    if (position < 0)
      return;

    mPlaybackPosition = position;
    getExecutor().submit(mSeekWorker);
  }

  public void selectLanguage(String language) throws IllegalStateException
  {
  }

  public void selectLanguage(String language, String encoding) throws IllegalStateException
  {
  }

  @Override
  public void selectBandwidth(int bandwidthType, int bandwidthKbps) throws IllegalStateException
  {
  }

  public void onSurfaceChangePrepare() throws IllegalStateException
  {
  }

  public void onSurfaceChanged() throws IllegalStateException
  {
  }

  /**
   * Set the audio stream type; it is kept and applied to players created later.
   *
   * @param streamtype the audio stream type
   */
  public void setAudioStreamType(int streamtype)
  {
    // Applied now if a player exists, and also cached so the next player created by preparePlayer
    // gets it.
    if (mPlayerImpl != null)
      mPlayerImpl.setAudioStreamType(streamtype);

    mAudioType = streamtype;
  }

  public void setDataSource(StreamSource streamSource) throws IllegalStateException,
                                                              IOException,
                                                              IllegalArgumentException,
                                                              SecurityException
  {
    mStreamSource = streamSource;
    // Without an inner player the source is only stored; preparePlayer applies it when a player is
    // created.
    if (mPlayerImpl != null)
      setDataSource();
  }

  public void setDataSourceAndSelect(String uri, int seek, String language, String encoding)
          throws
          IllegalStateException,
          IOException,
          IllegalArgumentException,
          SecurityException
  {
    // The seek value becomes the start position that setDataSource() reports and that
    // recreateMediaPlayer later replaces with mPlaybackPosition.
    mStreamSource = new StreamSource(uri, seek, language, encoding);
    if (mPlayerImpl != null)
      setDataSource();
  }

  @SuppressWarnings("unused")
  public void setDisplay(SurfaceHolder surfaceHolder)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setDisplay(surfaceHolder);

    mSurfaceHolder = surfaceHolder;
  }

  public void setDrmType(int drmType)
  {
    mDrmType = drmType;
  }

  public void setLanguage(String language)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setLanguage(language);
  }

  public void setLanguage(String language, String encoding)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setLanguage(language, encoding);
  }

  @Override
  public void setLicenceServer(String url)
  {
    // Cached only while there is no player, so a URL set while a player exists is not kept for the
    // next player.
    if (mPlayerImpl != null) mPlayerImpl.setLicenceServer(url);
    else mLicenceServerUrl = url;
  }

  public void setLooping(boolean looping)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setLooping(looping);

    // Stored as 1 or 0 so that -1 can still mean never set.
    mLooping = looping ? 1 : 0;
  }

  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
  {
    mBufferingUpdateListener = listener;
  }

  public void setOnCompletionListener(OnCompletionListener listener)
  {
    mCompletionListener = listener;
  }

  public void setOnErrorListener(OnErrorListener listener)
  {
    mErrorListener = listener;
  }

  public void setOnInfoListener(OnInfoListener listener)
  {
    mInfoListener = listener;
  }

  @SuppressWarnings("unused")
  public void setOnPreparedListener(OnPreparedListener listener)
  {
    mPreparedListener = listener;
  }

  public void setOnQOSListener(PlayerQOS.IMediaPlayerQOSListener listener)
  {
  }

  public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
  {
    mSeekCompleteListener = listener;
  }

  public void setOnTimedTextListener(OnTimedTextListener listener)
  {
    mOnTimedTextListener = listener;
  }

  @SuppressWarnings("unused")
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
  {
    mVideoSizeChangedListener = listener;
  }

  public void setPlaybackPosition(int playbackPosition)
  {
    // Sets the same pending value that mSeekWorker consumes and recreateMediaPlayer uses as the
    // start position.
    mPlaybackPosition = playbackPosition;
  }

  public void setPreviewMode() throws IllegalStateException
  {
  }

  public void setScreenOnWhilePlaying(boolean screenOn)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setScreenOnWhilePlaying(screenOn);

    mScreenOn = screenOn ? 1 : 0;
  }

  @SuppressWarnings("unused")
  public void setSourceOnPreparedListener(OnSourcePreparedListener listener)
  {
    mSourcePreparedListener = listener;
  }

  public void setStatistic(boolean value)
  {
    if(mPlayerImpl != null)
      mPlayerImpl.setStatistic(value);
  }

  public void setSurface(Surface surface)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setSurface(surface);

    mSurface = surface;
  }

  public boolean setSurfaceView(SurfaceView view)
  {
    mSurfaceView = view;
    // Returns false when there is no inner player, even though the view is kept and applied to the
    // next one.
    return mPlayerImpl != null && mPlayerImpl.setSurfaceView(view);
  }

  public void setSurfaceSize(int w, int h) throws IllegalStateException
  {
  }

  public void setVideoScalingMode(int mode)
  {
    if (mPlayerImpl != null)
      mPlayerImpl.setVideoScalingMode(mode);

    mScalingMode = mode;
  }

  public void setVolume(float leftVolume, float rightVolume)
  {
    // Unlike the other setters, the value is cached only when no player exists.
    if (mPlayerImpl != null)
      mPlayerImpl.setVolume(leftVolume, rightVolume);
    else
    {
      mLeftVolume = leftVolume;
      mRightVolume = rightVolume;
    }
  }

  public void start() throws IllegalStateException
  {
    // Returns without effect, and without an exception, until the state controller reports
    // prepared.
    if (!mStatesController.isPrepared() )
      return;

    if (isComplete())
    {
      LogTv.d(this, "start on completed video. Try to set 0.");
      // seekTo throws only when there is no inner player; that case is logged here and then fails
      // below with IllegalStateException.
      try
      {
        seekTo(0);
      } catch (IllegalStateException ignored)
      {
        LogTv.d(this, "Error on setting video progress to 0");
      }
    }

    if(mPlayerImpl == null)
      throw new IllegalStateException();

    mPlayerImpl.start();

    // The collector hears of the start only after the inner player has accepted it.
    mListeners.onStart();

    mDelayedPause = false;
  }

  public void startPauseAsync()
  {
    LogTv.d(this, "startPauseAsync");
    // The worker starts playback and arms mDelayedPause, so playback pauses again after the next
    // buffering, info or video-size callback.
    getExecutor().submit(mStartPauseWorker);
  }

  @Override
  public void stop() throws IllegalStateException
  {
    // As in pause(), listeners are notified before the player check.
    if (mListeners != null)
      mListeners.onStop();
    if (mPlayerImpl == null)
      throw new IllegalStateException();
    mPlayerImpl.stop();
  }

  public void setDataSource(FileDescriptor fd) throws IllegalStateException,
                                                      IOException,
                                                      IllegalArgumentException,
                                                      SecurityException
  {
    // Descriptor sources are always rejected; only StreamSource and URI inputs are accepted.
    throw new IllegalArgumentException();
  }

  public void saveSourceToStorage(int sourceIndex) throws IllegalArgumentException
  {
  }

  protected void setDataSource() throws IOException
  {
    // The controller is created once and reused, and each new source clears its queued tasks so no
    // size callback from the previous source arrives.
    if (mVideoSizeChanged == null)
      mVideoSizeChanged = new DelayedActionController(0, 2, TimeUnit.SECONDS);
    else mVideoSizeChanged.clearTasks();

    // A missing source or URI leaves the player unchanged and sends no notification.
    if (mStreamSource == null)
      return;

    String uri = mStreamSource.getUri();
    if (uri == null)
      return;

    mListeners.onSetDataSource(uri, mStreamSource.getSeekPositionMs());
    String scheme = JavaUtils.getUriScheme(uri);
    // For "file:/sdcard/a.ts" the scheme is "file"; the prefix is at index 0, so the path opened
    // is "/sdcard/a.ts".
    if (!TextUtils.isEmpty(scheme) && scheme.contentEquals("file"))
    {
      int index = uri.indexOf(FILE_SCHEME);
      if (index == 0)
        uri = uri.substring(FILE_SCHEME.length());

      RandomAccessFile raf = null;
      try
      {
        // The file is opened read-only and the inner player gets its descriptor; mPlayerImpl must
        // already be set, which preparePlayer ensures.
        raf = new RandomAccessFile(uri, "r");
        mPlayerImpl.setDataSource(raf.getFD());
      } catch (Throwable ex)
      {
        // a local file that cannot be opened or played is removed
        if (raf != null) FileUtil.closeSilent(raf);
        new File(uri).delete();
        // Any failure, including one from the inner player, becomes an IOException with no cause
        // attached.
        throw new IOException();
      }
      // The file is closed once the inner player has been given its descriptor.
      FileUtil.closeSilent(raf);
    } else mPlayerImpl.setDataSource(mStreamSource);
  }

  /**
   * Callback interface kept in mSourcePreparedListener through setSourceOnPreparedListener;
   * release does not clear it.
   */
  public interface OnSourcePreparedListener
  {
    public void onSourcePrepared();
  }

}
