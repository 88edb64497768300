/*
 * Wraps a native media player behind the common player interface and, from decoder success and
 * failure reports, chooses which player type later streams should use. createNewPlayer picks an
 * implementation from the stream URI and the saved player type. For native playback it builds the
 * inner MediaPlayerNativeImpl, which forwards calls to a MediaPlayerNative and relays its
 * callbacks with the outer player as their source. onInfo and onError keep success flags and
 * failure counters in preferences, keyed per decoder and per build, send reports to the error
 * tracker, and may change the saved player type permanently or temporarily. A report object
 * collects prepare, size, info, QOS and error events and is sent on release.
 */
package com.talnemex.libtvmediaplayer;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.mediaplayer.IMediaPlayerNativeAudio;
import com.mediaplayer.MediaPlayerNative;
import com.mediaplayer.MediaPlayerNativeCommon;
import com.mediaplayer.MediaPlayerNativeException;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libbugsnag.BugsnagBase;
import com.talnemex.libcommonutils.FileUtil;
import com.talnemex.libcommonutils.JavaUtils;
import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libhud.HudPlayer;
import com.talnemex.libmediaplayercommon.base.player.AndroidMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.DelayedActionController;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayerSettings;
import com.talnemex.libmediaplayercommon.base.player.IviStreamSource;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.utils.LogTv;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TalneMexMediaPlayerNative extends TalneMexMediaPlayer implements PlayerQOS.IMediaPlayerQOSListener
{
    /**
     * Decoder names that become part of every decoder preference key; makeDecoderPreferenceName
     * picks one from the current native mode.
     */
    private static final String VALUE_DECODER_OMX = "omx";
    private static final String VALUE_DECODER_VLC = "vlc";
    private static final String VALUE_DECODER_AND = "android";
    /**
     * Key prefixes for the decoder preferences; the decoder name and the build fingerprint are
     * appended, so counts are kept separately per decoder and per firmware build.
     */
    private static final String KEY_DECODER_SUCCESS = "key_decoder_success";
    private static final String KEY_AUDIO_DECODER_SUCCESS = "key_audio_decoder_success";
    private static final String KEY_SECURE_DECODER_SUCCESS = "key_secure_decoder_success_v2";
    private static final String KEY_DECODER_FAILED = "key_decoder_failed";
    private static final String KEY_AUDIO_DECODER_FAILED = "key_audio_decoder_failed";
    public static final String STORAGE_CONTENT	= "http://uri.storage";
    public static final String STORAGE_TARGET_DIRECTORY	        = "storage";
    /**
     * Failure threshold compared with the codec failure counter in onError: counts 1 and 2 still
     * allow a temporary switch, while 3 and more need an earlier decoder success to switch at all.
     */
    private static final int MAX_DECODER_FAILED = 2;		

    /**
     * Command that reads the last 1000 log lines in time format; the output is attached to error
     * reports.
     */
    private static final String[]   CMD_LOGCAT	                = new String[] { "logcat", "-t", "1000", "-v", "time", "brief" };
    
    /**
     * Class instantiated by reflection for IviStreamSource streams; while it is null those sources
     * go through the other createNewPlayer branches.
     */
    private static Class mIviPlayerClass = null; 

    /**
     * Values of extra for MEDIA_INFO_DEVICE_DECODER_SUCCESS; onInfo counts any other extra as a
     * secure decoder success.
     */
    public static final int VIDEO_DECODER_SUCCESS = 0;
    public static final int AUDIO_DECODER_SUCCESS = 2;
    
    private static final String FILE_SCHEME = "file:";
    
    /**
     * Set by setPreviewMode and cleared by the inner release and reset; while set, onError reports
     * codec error 201 to the base class as -476.
     */
    private       boolean               	mIsPreview = false;
    /**
     * DRM type from the latest QOS notification; any nonzero value makes isProtected true.
     */
    private       int			    		mDRMType = 0;
    
    /**
     * Cached result of getContentAuthoritySystemId; only a non-null value skips the lookup on
     * later calls.
     */
    private       String          mCASId;
    private       long            mPlayStartTime = 0;
    private       Handler         mHandler = null;
    /**
     * Collects prepare, size, info, QOS and error events for one playback; init runs when a native
     * player is created and send runs in release.
     */
    private		  TalneMexMediaPlayerReport  mReport = new TalneMexMediaPlayerReport();
    
    private String mSourceId;
    private String mLanguage;
    
    /**
     * Marker exception passed to the error tracker when no content authority id could be obtained.
     */
    private static class VCASGenerationError extends Exception
    {}

    /**
     * Adapts MediaPlayerNative to IMediaPlayer. The client listeners are stored here and this
     * object is registered on the native player in their place, so every native callback passes
     * through here and reaches the client with the outer player as its source.
     */
    public class MediaPlayerNativeImpl implements IMediaPlayer,
            MediaPlayerNative.OnErrorListener, MediaPlayerNative.OnInfoListener,
            MediaPlayerNative.OnBufferingUpdateListener, MediaPlayerNative.OnSeekCompleteListener,
            MediaPlayerNative.OnCompletionListener, MediaPlayerNative.OnPreparedListener,
            MediaPlayerNative.OnVideoSizeChangedListener,
            IMediaPlayerNativeAudio.OnAudioListener, MediaPlayerNative.OnSubtitleListener {

        /**
         * One-shot task that onAudioProcessingChanged runs and then clears.
         */
        private Runnable mAudioPostProcess = null;
        private MediaPlayerNative mPlayer = null;
        private TalneMexMediaPlayerNative mPlayerImpl = null;
        /**
         * Filled by onAudioInfo; getAudioPostprocessInfo returns this same instance and does not
         * copy it.
         */
        private IMediaPlayerSettings.Info mAudioInfo = new IMediaPlayerSettings.Info();
        /**
         * Fallback licence server, used by setDataSource only when the stream source carries none.
         */
        private String mLicenceServerUrl;

        private IMediaPlayer.OnPreparedListener mPreparedListener;
        private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
        private IMediaPlayer.OnCompletionListener mCompletionListener;
        private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
        private IMediaPlayer.OnErrorListener mErrorListener;
        private IMediaPlayer.OnInfoListener mInfoListener;
        private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;

        private int mVideoWidth;
        private int mVideoHeight;

        /**
         * Last percentage reported by onBufferingUpdate; onPrepared resets it to 0.
         */
        private int mCurrentBufferPercentage = 0;
        private IMediaPlayer.OnTimedTextListener mOnTimedTextListener;


        /**
         * Creates the native player and installs an interface that ties its common part to the
         * outer player; that interface holds the QOS object used elsewhere. The audio and subtitle
         * listeners are registered here, while the other listeners are registered only when their
         * setters are called.
         */
        MediaPlayerNativeImpl(TalneMexMediaPlayerNative talneMexMediaPlayerNative) {
            MediaPlayerNative mp = new MediaPlayerNative();
            MediaPlayerNativeCommon mpnc = mp.getCommon();
            
            mPlayer = mp;

            mPlayerImpl = talneMexMediaPlayerNative;
            mPlayer.getCommon().setInterface(new TalneMexMediaPlayerNativeInterface(talneMexMediaPlayerNative));
            IMediaPlayerNativeAudio audio = mpnc.getAudio();
            if (audio != null) {
                audio.setListener(this);
                // Asks the native audio object for its current postprocess state as soon as the
                // audio listener is in place.
                getAudioPostprocess();
            }
            mPlayer.setOnSubtitleListener(this);
        }

        @Override
        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }

        @Override
        public int getCurrentPosition() {
            // Returns -1 once release has cleared mPlayer; getDuration behaves the same way.
            return mPlayer != null ? mPlayer.getCurrentPosition() : -1;
        }

        @Override
        public int getDuration() {
            return mPlayer != null ? mPlayer.getDuration() : -1;
        }

        @Override
        public void seekTo(int msec) throws IllegalStateException {
            if (mPlayer != null) {
                mPlayer.seekTo(msec);
            }
        }

        @Override
        public void release() {
            // Clears the outer player's preview flag, so a following codec error is no longer
            // treated as a preview error.
            mIsPreview = false;

            // Listeners are dropped before the native release, so any callback raised during
            // release reaches no client.
            mPreparedListener = null;
            mBufferingUpdateListener = null;
            mCompletionListener = null;
            mSeekCompleteListener = null;
            mErrorListener = null;
            mInfoListener = null;
            mVideoSizeChangedListener = null;
            if (getCommon() != null) {
                IMediaPlayerNativeAudio audio = getCommon().getAudio();
                if (audio != null) {
                    audio.setListener(null);
                }
            }

            // After this point mPlayer is null, so the guarded methods do nothing or return
            // defaults such as -1, 0, false or empty arrays.
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

        @Override
        public void reset() {
            mIsPreview = false;

            if (mPlayer != null) {
                mPlayer.reset();
            }
        }

        @Override
        public boolean isPlaying() {
            return mPlayer != null && mPlayer.isPlaying();
        }

        @Override
        public void setDataSource(StreamSource streamSource) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
            // The data source is set only when setContext accepts the DRM type; when it returns
            // false the call does nothing and no exception is thrown. The licence server comes
            // from the stream source, and an empty value falls back to mLicenceServerUrl.
            if (mPlayer != null && mPlayer.setContext(ApplicationBase.getInstance().getApplicationContext(), streamSource.getDrmType())){
                mPlayer.setDataSourceAndSelect(streamSource.getUri(), streamSource.getSeekPositionMs(),
                        streamSource.getLanguage(), streamSource.getId(),
                        TextUtils.isEmpty(streamSource.getLicenseServer()) ? mLicenceServerUrl: streamSource.getLicenseServer());
            }
        }

        @Override
        public void setDataSource(FileDescriptor fd) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
            if (mPlayer != null) {
                mPlayer.setDataSource(fd);
            }
        }

        @Override
        public void stop() throws IllegalStateException {
            if (mPlayer != null) {
                mPlayer.stop();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setScreenOnWhilePlaying(boolean screenOn) {
            if (mPlayer != null) {
                mPlayer.setScreenOnWhilePlaying(screenOn);
            }
        }

        @Override
        public void setDisplay(SurfaceHolder sh) {
            if (mPlayer != null) {
                mPlayer.setDisplay(sh);
            }
        }

        @Override
        public void setSurface(Surface surface) {
            if (mPlayer != null) {
                mPlayer.setSurface(surface);
            }
        }

        @Override
        public void prepareAsync() throws IllegalStateException, IOException {
            if (mPlayer != null) {
                mPlayer.prepareAsync();
            }
        }

        @Override
        public void prepare() throws IllegalStateException, IOException {
            if (mPlayer != null) {
                mPlayer.prepare();
            }
        }

        @Override
        public void pause() throws IllegalStateException {
            if (mPlayer != null) {
                mPlayer.pause();
            }
        }

        @Override
        public void start() throws IllegalStateException {
            if (mPlayer != null) {
                mPlayer.start();
            }
        }

        /**
         * Returns null when the player has been released, when there is no audio object, or when
         * that object has no processing; otherwise it returns the live mAudioInfo.
         */
        public final IMediaPlayerSettings.Info getAudioPostprocessInfo() {
            if (getCommon() == null) {
                return null;
            }
            IMediaPlayerNativeAudio audio = getCommon().getAudio();
            return audio != null && audio.hasProcessing()
                    ? mAudioInfo
                    : null;
        }

        public void getAudioPostprocess() {
            if (mPlayer == null) {
                return;
            }
            IMediaPlayerNativeAudio audio = mPlayer.getCommon().getAudio();
            if (audio != null) {
                audio.getAudioPostprocess();
            }
        }

        /**
         * Stores the task before asking for the change, so onAudioProcessingChanged can run it
         * once the change is reported; with no player or no audio object the task is dropped.
         */
        public void setAudioPostprocess(Runnable task) {
            if (mPlayer == null) {
                return;
            }
            IMediaPlayerNativeAudio audio = mPlayer.getCommon().getAudio();
            if (audio != null) {
                mAudioPostProcess = task;
                audio.changeAudioPostprocess();
            }
        }

        @Override
        public void setAudioStreamType(int streamType) {
            if (mPlayer != null) {
                mPlayer.setAudioStreamType(streamType);
            }
        }

        @Override
        public void setLooping(boolean looping) {
            if (mPlayer != null) {
                mPlayer.setLooping(looping);
            }
        }

        /**
         * All three capability checks are true unless the native player reports a duration of -1.
         */
        @Override
        public boolean canPause() {
            return mPlayer.getDuration() != -1;
        }

        @Override
        public boolean canSeekBackward() {
            return mPlayer.getDuration() != -1;
        }

        @Override
        public boolean canSeekForward() {
            return mPlayer.getDuration() != -1;
        }

        /**
         * Every listener setter follows this pattern: store the client listener, then register
         * this adapter on the native player so the callback is forwarded.
         */
        @Override
        public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
            mPreparedListener = listener;
            if (mPlayer != null) {
                mPlayer.setOnPreparedListener(this);
            }
        }

        @Override
        public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
            mBufferingUpdateListener = listener;
            if (mPlayer != null) {
                mPlayer.setOnBufferingUpdateListener(this);
            }
        }

        @Override
        public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
            mCompletionListener = listener;
            if (mPlayer != null) {
                mPlayer.setOnCompletionListener(this);
            }
        }

        @Override
        public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
            mSeekCompleteListener = listener;
            if (mPlayer != null) {
                mPlayer.setOnSeekCompleteListener(this);
            }
        }

        @Override
        public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
            mErrorListener = listener;
            if (mPlayer != null) {
                mPlayer.setOnErrorListener(this);
            }
        }

        @Override
        public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
            mInfoListener = listener;
            if (mPlayer != null) {
                mPlayer.setOnInfoListener(this);
            }
        }

        @Override
        public boolean setSurfaceView(SurfaceView surfaceView) {
            return mPlayer != null && mPlayer.setSurfaceView(surfaceView);
        }

        public void onSurfaceChanged() {
            if (mPlayer != null) {
                mPlayer.onSurfaceChanged();
            }
        }

        public void onSurfaceChangePrepare() {
            if (mPlayer != null) {
                mPlayer.onSurfaceChangePrepare();
            }
        }

        public void setSurfaceSize(int width, int height) {
            if (mPlayer != null) {
                mPlayer.setSurfaceSize(width, height);
            }
        }

        @Override
        public void setVideoScalingMode(int mode) {
            if (mPlayer != null) {
                mPlayer.setVideoScalingMode(mode);
            }
        }

        @Override
        public int getVideoWidth() {
            return mVideoWidth;
        }

        @Override
        public int getVideoHeight() {
            return mVideoHeight;
        }

        @Override
        public int getBufferPercentage() {
            return mCurrentBufferPercentage;
        }

        /**
         * Pulls the native statistics; returns an empty array after release.
         */
        @Override
        public String[] getStatistic() {
            return mPlayer != null ?
                    mPlayer.getCommon().getStatistic().pull() :
                    new String[0];
        }

        @Override
        public void setStatistic(boolean enable) {
            if (mPlayer != null) {
                mPlayer.setStatistic(enable);
            }
        }

        /**
         * After release an empty track array is passed on, so the result is an empty
         * PlayerTrackInfo array.
         */
        @Override
        public PlayerTrackInfo[] getTracks() throws IllegalStateException {
            return toPlayerTracks(mPlayer != null ?
                    mPlayer.getTracks() : new MediaPlayerNative.TrackInfo[0],
                    true);
        }

        @Override
        public void selectBandwidth(int index, int adaptIndex) {
            if (mPlayer != null) {
                mPlayer.selectBandwidth(index, adaptIndex);
            }
        }

        /**
         * Only stored; subtitles arrive through onSubtitle, which the constructor already
         * registered on the native player.
         */
        @Override
        public void setOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
            mOnTimedTextListener = listener;
        }

        @Override
        public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener) {
            this.mVideoSizeChangedListener = mVideoSizeChangedListener;
            if (mPlayer != null) {
                mPlayer.setOnVideoSizeChangedListener(this);
            }
        }

        @Override
        public void setVolume(float leftVolume, float rightVolume) {
            if (mPlayer != null) {
                mPlayer.setVolume(leftVolume, rightVolume);
            }
        }

        /**
         * The forwarding callbacks below pass mPlayerImpl, the outer player, as the source instead
         * of the native player.
         */
        @Override
        public void onCompletion(MediaPlayerNative mp) {
            if (mCompletionListener != null) {
                mCompletionListener.onCompletion(mPlayerImpl);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayerNative mp) {
            if (mSeekCompleteListener != null) {
                mSeekCompleteListener.onSeekComplete(mPlayerImpl);
            }
        }

        @Override
        public boolean onInfo(MediaPlayerNative mp, int what, int extra) {
            return mInfoListener != null && mInfoListener.onInfo(mPlayerImpl, what, extra);
        }

        @Override
        public boolean onError(MediaPlayerNative mp, int what, int extra) {
            return mErrorListener != null && mErrorListener.onError(mPlayerImpl, what, extra);
        }

        /**
         * Resets the buffer percentage before notifying the client, then records the prepare in
         * the report.
         */
        @Override
        public void onPrepared(MediaPlayerNative mp) {
            mCurrentBufferPercentage = 0;
            if (mPreparedListener != null) {
                mPreparedListener.onPrepared(mPlayerImpl);
            }
            mReport.onPrepared(mPlayerImpl);
        }

        @Override
        public void onBufferingUpdate(MediaPlayerNative mp, int percent) {
            mCurrentBufferPercentage = percent;
            if (mBufferingUpdateListener != null) {
                mBufferingUpdateListener.onBufferingUpdate(mPlayerImpl, percent);
            }
        }

        /**
         * Stores the size before notifying, so a listener that calls getVideoWidth or
         * getVideoHeight sees the new values.
         */
        @Override
        public void onVideoSizeChanged(MediaPlayerNative mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            if (mVideoSizeChangedListener != null) {
                mVideoSizeChangedListener.onVideoSizeChanged(mPlayerImpl, width, height);
            }
            mReport.onVideoSizeChanged(width, height);
        }

        @Override
        public void setLanguage(String language)
        {
            if(mPlayer != null)
            {
                mPlayer.setLanguage(language);
            }
        }

        @Override
        public void setLanguage(String lang2, String lang3)
        {
            if(mPlayer != null)
            {
                mPlayer.setLanguage(lang2, lang3);
            }
        }

        /**
         * Runs the pending task at most once per setAudioPostprocess call, because it is cleared
         * after running.
         */
        @Override
        public void onAudioProcessingChanged() {
            if (mAudioPostProcess != null) {
                mAudioPostProcess.run();
                mAudioPostProcess = null;
            }
        }

        /**
         * Copies the native audio state into mAudioInfo; mHasPostprocess is always set to false
         * here.
         */
        @Override
        public void onAudioInfo(IMediaPlayerNativeAudio.Info info) {
            if (info != null && mAudioInfo != null) {
                mAudioInfo.mEnablePostprocess= info.mEnableProcessing;
                mAudioInfo.mHasOutput        = info.mHasOutput;
                mAudioInfo.mName             = info.mName;
                mAudioInfo.mHasPostprocess   = false;
            }
        }

        @Override
        public void onSubtitle(String text) {
            if (mOnTimedTextListener != null) {
                mOnTimedTextListener.onTimedText(this, text);
            }
        }

        /**
         * The value is stored as the fallback licence server URL that setDataSource reads.
         */
        @Override
        public void setLicenceServer(String drmToken) {
            mLicenceServerUrl = drmToken;
        }

        @Override
        public int getPlayerType() {
            return mPlayer != null ? mPlayer.getPlayerType() : 0;
        }

        /**
         * Returns null after release, which the outer helpers use to skip the QOS work.
         */
        public MediaPlayerNativeCommon getCommon() {
            return mPlayer != null ? mPlayer.getCommon() : null;
        }
    }

    /**
     * Ignored when the current player is not the native adapter.
     */
    @Override
    public void changeAudioPostprocess(Runnable task) {
        MediaPlayerNativeImpl impl = castPlayer();
        if (impl != null) {
            impl.setAudioPostprocess(task);
        }
    }

    @Override
    public IMediaPlayerSettings.Info getAudioPostprocessInfo() {
        MediaPlayerNativeImpl impl = castPlayer();
        return impl != null ? impl.getAudioPostprocessInfo() : null;
    }

	/**
	 * Returns null when the current player is not the native adapter or has been released.
	 */
	@Nullable
	private MediaPlayerNativeCommon castMediaPlayerNativeCommon() {
		MediaPlayerNativeImpl impl = castPlayer();
		if (impl == null) {
			return null;
		}
		MediaPlayerNativeCommon commonPlayer = impl.getCommon();
		if (commonPlayer == null) {
			return null;
		}
		return commonPlayer;
	}

	/**
	 * Detaches every QOS listener, including the outer player added in createNewPlayer; any
	 * exception, such as a cast failure for another interface type, is swallowed.
	 */
	private void clearQOSListeners() {
		TalneMexMediaPlayerNativeInterface animp;
		MediaPlayerNativeCommon commonPlayer = castMediaPlayerNativeCommon();
		if (commonPlayer == null) {
			return;
		}
		try {
			animp = (TalneMexMediaPlayerNativeInterface) commonPlayer.getInterface();
			if (animp != null) {
				PlayerQOS qos = animp.mQOS;
				if (qos != null) {
					qos.clearListeners();
				}
			}
		}
		catch (Exception e) {}
	}

    /**
     * Replaces the inherited protocol list with two entries: HLS with VMX DRM, and MPEG-DASH
     * without DRM.
     */
    public TalneMexMediaPlayerNative() {
        mSupportedProtocols.clear();
        mSupportedProtocols.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_HLS, IMediaPlayer.DRMType.DRM_TYPE_VMX));
        mSupportedProtocols.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_MPEG_DASH, IMediaPlayer.DRMType.DRM_TYPE_NONE));
    }

    /**
     * Builds a separate native player bound to the given outer player through the same interface
     * type as the adapter; it is synchronized on the class.
     */
    public static synchronized MediaPlayerNative create(TalneMexMediaPlayerNative player) {
        MediaPlayerNative mp = new MediaPlayerNative();
        mp.getCommon().setInterface(new TalneMexMediaPlayerNativeInterface(player));
        LogTv.i("MediaPlayerNative", "[np] Storage player created - ", mp);
        return mp;
    }

    /**
     * A null class or any failure while instantiating it falls back to AndroidMediaPlayer.
     */
    private static IMediaPlayer createIviPlayer()
    {
    	try {
        	return (IMediaPlayer) mIviPlayerClass.newInstance();
    	} catch (Throwable e) {
    		return new AndroidMediaPlayer();
    	}
    }

    public static void setIviPlayerClass(Class ivi) {
    	mIviPlayerClass = ivi;
    }

    /**
     * Called by the QOS object; records its DRM type for isProtected and passes it to the report.
     */
    @Override
    public void onNotify(@Nullable PlayerQOS qos) {
        if (qos == null) {
            return;
        }
    	mDRMType = qos.mDRMType;
		mReport.onNotify(qos);
    }
    
    /**
     * A null listener is ignored, as is any call made while no native player with a QOS object
     * exists; exceptions are swallowed.
     */
    @Override
    public void setOnQOSListener(PlayerQOS.IMediaPlayerQOSListener listener) {
        if (listener == null) {
            return;
        }
    	TalneMexMediaPlayerNativeInterface animp;
		MediaPlayerNativeCommon commonPlayer = castMediaPlayerNativeCommon();
		if (commonPlayer == null) {
			return;
		}
		try {
			animp = (TalneMexMediaPlayerNativeInterface) commonPlayer.getInterface();
			if (animp != null) {
				PlayerQOS qos = animp.mQOS;
				if (qos != null) {
					qos.addListener(listener);
				}
			}
		}
		catch (Exception e) {}
    }

    /**
     * The lookup uses a temporary native player that is released in the finally block even when it
     * throws. On a SecurityException the id is cleared; on any other throwable the earlier value
     * is kept. An empty or null result is reported to the tracker, and a null result leads to a
     * new lookup on the next call.
     */
    @Override
    public String getContentAuthoritySystemId() {
    	if(null != mCASId) {
    		return mCASId;
    	}
    	
    	String errorMessage = null;

    	try {
	        MediaPlayerNative mm = new MediaPlayerNative();
	    	ApplicationBase context = ApplicationBase.getInstance();
	    		       		
	        try {
	            mCASId = mm.getContentAuthoritySystemId(context);
	    	} finally {
	        		mm.release();
	    	}
    	} catch (SecurityException e) {
    		mCASId = null;
    		errorMessage = e.toString();
    	} catch (Throwable e) {
    		errorMessage = e.toString();
    	}
    	if (TextUtils.isEmpty(mCASId)) {
			LibraryInit.bugsnagNotify(new VCASGenerationError(), String.valueOf(errorMessage), BugsnagBase.Severity.INFO, true);
		}
    	
		return mCASId;
    }

	private boolean isNativeSelected() {
		return PlayerUtils.isNativeSelected();
	}
	/**
	 * Audio and video keep separate counters; for example, a stored 1 becomes 2, and 2 is both
	 * saved and returned.
	 */
	private int incrementCodecFailedCounter(boolean isAudio) {
		String keyFailed = makeDecoderPreferenceName(isAudio ? KEY_AUDIO_DECODER_FAILED : KEY_DECODER_FAILED);
		int failedCounter = PreferenceUtil.getInt(keyFailed, 0) + 1;
		PreferenceUtil.setInt(keyFailed, failedCounter);
		return failedCounter;
	}

	/**
	 * Called when a decoder reports success, so only consecutive failures count toward
	 * MAX_DECODER_FAILED.
	 */
	private void resetCodecFailedCounter(boolean isAudio) {
		String keyFailed = makeDecoderPreferenceName(isAudio ? KEY_AUDIO_DECODER_FAILED : KEY_DECODER_FAILED);
		PreferenceUtil.setInt(keyFailed, 0);
	}

	/**
	 * Number of secure decoder success reports saved by onInfo; 0 means none.
	 */
	private int getSuccessSecureDecoder() {
    	String key = makeDecoderPreferenceName(KEY_SECURE_DECODER_SUCCESS);
    	return PreferenceUtil.getInt(key, 0);
	}

	private void setSuccessSecureDecoder(int value) {
    	String key = makeDecoderPreferenceName(KEY_SECURE_DECODER_SUCCESS);
    	PreferenceUtil.setInt(key, value);
	}

	/**
	 * Picks the decoder name from the current native mode: OMX first, then VLC, otherwise the
	 * android name.
	 */
	private String makeDecoderPreferenceName(String key) {
    	String defaultDecoder = MediaPlayerNativeCommon.isOMX() 
    							? VALUE_DECODER_OMX
    			    			: MediaPlayerNativeCommon.isVLC()
    			    			? VALUE_DECODER_VLC
    			    			: VALUE_DECODER_AND;
    	return makeDecoderPreferenceName(key, defaultDecoder);
	}

    /**
     * For example, key_decoder_failed with omx gives "key_decoder_failed_omx_" followed by the
     * build fingerprint.
     */
    private String makeDecoderPreferenceName(String key, String defaultDecoder) {
    	return key +
    			"_" +
    			defaultDecoder +
    			"_" +
    			android.os.Build.FINGERPRINT;
	}

    /**
     * In VLC mode a saved secure decoder success also counts as a decoder success.
     */
    private boolean hasSuccessDecoder() {
    	boolean success = false;
   		String key = makeDecoderPreferenceName(KEY_DECODER_SUCCESS);
   		
   		success = PreferenceUtil.getBool(key, false);	
   		if(MediaPlayerNativeCommon.isVLC() && !success) {
   	    		success = (getSuccessSecureDecoder() > 0);	
    	}
    	return success;
	}

    /**
     * Checks the flag of the named decoder regardless of the current mode; onError uses it to list
     * every decoder that has succeeded.
     */
    private boolean hasSuccessDecoder(String defaultDecoder) {
   		String key = makeDecoderPreferenceName(KEY_DECODER_SUCCESS, defaultDecoder);
    	return PreferenceUtil.getBool(key, false);
	}
    
    private void saveSuccessDecoder() {
   		String key = makeDecoderPreferenceName(KEY_DECODER_SUCCESS);
    	
   		PreferenceUtil.putBool(key, true);
	}

    private boolean hasSuccessAudioDecoder() {
   		String key = makeDecoderPreferenceName(KEY_AUDIO_DECODER_SUCCESS);
    	return PreferenceUtil.getBool(key, false);
	}
    
    private void saveSuccessAudioDecoder() {
   		String key = makeDecoderPreferenceName(KEY_AUDIO_DECODER_SUCCESS);
   		PreferenceUtil.putBool(key, true);
	}

    /**
     * Returns an empty builder when no native player is present.
     */
    private StringBuilder getNotifyMsg() {
		StringBuilder notifyBuilder = new StringBuilder();
		MediaPlayerNativeCommon mm = castMediaPlayerNativeCommon();

		if (mm != null) {
			notifyBuilder.append(mm.getNotifyMsg());
		}

		return notifyBuilder;
    }

	/**
	 * Handles decoder success reports for the native player only; every other case goes to the
	 * base class.
	 */
	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		if (!isNativeSupported()) {
			return super.onInfo(mp, what, extra);
		}
		mReport.onInfo(what, extra);
		// decoder state report
		if (what == MEDIA_INFO_DEVICE_DECODER_SUCCESS) {
	    	Throwable e = null;
	    	// A video or audio success clears that side's failure counter, and it is reported only
	    	// the first time it is saved.
	    	if(extra == VIDEO_DECODER_SUCCESS) {
	    		resetCodecFailedCounter(false);		
		    	if(!hasSuccessDecoder()) {
		    		saveSuccessDecoder();
		    		e = MediaPlayerNativeException.success();
		    	}
	    	} else if(extra == AUDIO_DECODER_SUCCESS) {
				resetCodecFailedCounter(true);		
				if(!hasSuccessAudioDecoder()) {
					saveSuccessAudioDecoder();
					e = MediaPlayerNativeException.successAudio();
				}
	    	} else {
	        	// Secure decoder trace: a stored 0 becomes 1 and is reported; a stored 1 becomes 2
	        	// and the current player type is saved as the DRM player type; a stored 2 becomes
	        	// 3 with no further action.
	        	int success = getSuccessSecureDecoder();
	        	if(success <= 0) {
	        		setSuccessSecureDecoder(1);
	        		e = MediaPlayerNativeException.successSecureDecoder();
	        	} else {
	        		setSuccessSecureDecoder(++success);		        		
	        		if(success == 2) {
	        			PlayerUtils.setDRMPlayerType(getPlayerType());
	        		}
	        	}
	    	}
	        // e stays null when the success had already been saved, so repeated successes add no
	        // new exception.
	        LibraryInit.bugsnagNotify(e, getNotifyMsg().toString(), BugsnagBase.Severity.INFO);
	        return true;
		}
		return super.onInfo(mp, what, extra);
    }
    
	/**
	 * Handles native errors in four steps: it builds an exception for the error kinds it knows,
	 * adds decoder history, QOS or URL details and logs to the report, then decides on a new
	 * player type, and finally passes the error on to the base class.
	 */
	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		LogTv.e(this, "[np] onError, what: ", what, " extra: ", extra);
		if (!isNativeSupported()) {
			return super.onError(mp, what, extra);
        }

        // codec error in preview mode
        if (what == 201 && isPreview()) {
            // A preview codec error is passed on as -476 and stops here, so no counter, report or
            // player type changes.
            super.onError(mp, -476, extra);
            return true;
        }

        boolean bReadLogcat = false;
		boolean bTemporary = false;
		boolean bFatality = false;
		boolean bIsDASH = false;
        int codecFailedCounter = 0;
        Throwable e = null;
		String url = getStreamUri();
		// Starts from the video success flag; it is replaced with the audio flag when the codec
		// error belongs to audio.
		boolean hasSuccessDecoder = hasSuccessDecoder();
		boolean isAudio = false;
		
		bIsDASH = PlayerUtils.isDASHSource(url); 

    	if (what == 201) {
    		// codec failure, audio codec errors are at -1000 and below
        	isAudio = (extra <= -1000);
    		if (isAudio) {	
    	    	hasSuccessDecoder = hasSuccessAudioDecoder();
    		}

    		// Only codec errors increase a failure counter; codecFailedCounter stays 0 for every
    		// other error.
    		codecFailedCounter =  incrementCodecFailedCounter(isAudio);
        	e = MediaPlayerNativeException.failure(extra, hasSuccessDecoder);
    	} else if (what == MEDIA_ERROR_DEVICE_PROVISION || what == MEDIA_ERROR_DEVICE_NOT_SECURED || what == MEDIA_ERROR_CONTENT_NOT_ALLOWED) {
    		// DRM errors
        	e = MediaPlayerNativeException.drm(extra, bIsDASH);
        	// A DRM error on a DASH stream while the DRM player type is 3 changes that type to 2.
        	if(bIsDASH && PlayerUtils.getDRMPlayerType() == 3) {
        		PlayerUtils.setDRMPlayerType(2);
    		}
        	bReadLogcat = true;
       } else if (what == 202) {
        	e = MediaPlayerNativeException.playerDied(MediaPlayerNativeCommon.isVLC(), false);
    	} else if (what == 100) {
    		bFatality = true;
    		e = MediaPlayerNativeException.playerDied(MediaPlayerNativeCommon.isVLC(), true);
      	} else if (-3599 <= what && what <= -3000) {
      		// HTTP errors are shifted by -3000
    		e = MediaPlayerNativeException.httpError(-3000 - what);
    	}

		int playerType = getPlayerType();
		String notifyMessage = null;

    	// Known errors are reported to the tracker; unknown ones only record the logs in the
    	// report.
    	if(null != e) {
    		StringBuilder sb = getNotifyMsg();
    
    		if (sb.length() == 0) {
    			sb.append(" ");
    		}
    		
    		// Codec and player-died errors list every decoder that has succeeded, then choose
    		// newPlayerType.
    		if(what == 201 || what == 202) {
    			 boolean successOMX = hasSuccessDecoder(VALUE_DECODER_OMX);
    			 boolean successVLC = hasSuccessDecoder(VALUE_DECODER_VLC);
    			 boolean successSecure = (getSuccessSecureDecoder() > 0);
    			 boolean successAudio = hasSuccessAudioDecoder();
    			 boolean isSurfaceRender = (PlayerUtils.getPlayerRender() == 0);
    	    		
    			 sb.append("\n-----------------------");
    		     if(successOMX) sb.append("\n OMX Success");
    			 if(successVLC) sb.append("\n VLC Success");
    			 if(successSecure) sb.append("\n Secure decoder Success");
    			 if(successAudio) sb.append("\n MediaCodec Audio Success");
    			 if (PreferenceUtil.getBool(ApplicationBase.getInstance().getString(R.string.switch_live_preview), false)) {
					 sb.append("\n Live preview enabled");
				 }
    			 sb.append("\n codec failed counter: ");
    			 sb.append(codecFailedCounter);

    			 int newPlayerType = 0;
    			 // With no earlier success and extra not -4: an audio failure selects type 2; VLC
    			 // moves to type 1 when OMX has succeeded or the counter is at most 2, and that
    			 // switch is temporary while the counter is at most 2; OMX moves to 3 after an
    			 // audio success, or to 2 on JELLY_BEAN and later when VLC has succeeded or the
    			 // counter is at most 2.
    			 if (!hasSuccessDecoder && extra != -4) {
    			 	if(isAudio) {
    			 		newPlayerType = 2;
    			 	} else if(MediaPlayerNativeCommon.isVLC()) {
    			 		if ((successOMX || codecFailedCounter <= MAX_DECODER_FAILED) && PlayerUtils.canChangePlayerType(0)) {
    			 			bTemporary = codecFailedCounter <= MAX_DECODER_FAILED;
    			 			newPlayerType = 1;
    			 		}
    			 	} else if (MediaPlayerNativeCommon.isOMX()) {
    			 		if(successAudio){
    			 			newPlayerType = 3;
    			 		} else if ((successVLC || codecFailedCounter <= MAX_DECODER_FAILED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    			 			newPlayerType = 2;
    			 		}
    			 	}
    			 } else {
    			 	// After an earlier success, or when extra is -4, the current type is kept
    			 	// while the counter is below 2 or the stream is protected; otherwise it
    			 	// becomes 0. In both cases the switch is temporary.
    			 	if (codecFailedCounter < MAX_DECODER_FAILED || isProtected()) {
    			 		newPlayerType = playerType;
    			 	}
    			 	sb.append("\n player temporary type: ");
    			 	sb.append(newPlayerType);
    			 	bTemporary = true;
    			 }
		
    			 sb.append("\n player new type: ");
    			 sb.append(newPlayerType);
    			 sb.append("\n player render texture: ");
    			 sb.append(!isSurfaceRender);
    			 sb.append("\n player hud: ");
    			 sb.append(HudPlayer.INSTANCE.isHudActive());
    			 // From here on playerType holds the chosen type, which may be 0 if no branch
    			 // above chose one.
    			 playerType = newPlayerType;
    		} else {
    			sb.append("\n error message: ");
    			sb.append(String.valueOf(e.getMessage()));
    		}
    		       		
    		// Uses the QOS report when it has content and the stream URL otherwise.
    		String qosReport = mReport.toString();	
    		if(!TextUtils.isEmpty(qosReport)) {
            	sb.append("\n[QOS]\n");
            	sb.append(qosReport);
    		} else {
            	sb.append("\n url: ");
            	sb.append(url);
    		}
            		
    		// Logs are attached for player-died errors and for DRM errors.
    		if(what == 202 || bReadLogcat) {
            	StringBuilder logcat = LogTv.readProcess(new StringBuilder(200), CMD_LOGCAT);
            	
            	if(logcat.length() > 0) {
             		sb.append("\n[LOGCAT]\n");
            		sb.append(logcat);
            	}
            }
    		notifyMessage = sb.toString();
    		LibraryInit.bugsnagNotify(e, notifyMessage, BugsnagBase.Severity.INFO, bFatality);
            mReport.onError(what, extra, sb, true);
    	} else {
        	// For an error with no matching exception, playerType stays the current type and only
        	// the logs are passed to the report.
        	StringBuilder logcat = LogTv.readProcess(new StringBuilder(200), CMD_LOGCAT);
    		
        	logcat.insert(0, "\n[LOGCAT]\n");		                	
        	mReport.onError(what, extra, logcat, false);
    	}

    	// A player-died error stops here, without a type change and without reaching the base
    	// class.
    	if (what == 202) {
            return true;
    	}

		if (PlayerUtils.canChangePlayerType(playerType)) {
			// Moving to type 0 away from the android mode is also reported to the tracker.
			if (playerType == 0 && !MediaPlayerNativeCommon.isAND()) {
				LibraryInit.bugsnagNotify(MediaPlayerNativeException.switchToAndroidPlayer(), notifyMessage, BugsnagBase.Severity.INFO);
			}

			if (bTemporary) {
            	setTemporaryPlayerType(playerType);
            } else {
            	setPlayerType(playerType);
            }
		}

		// A codec error on a multicast source reaches the base class as -1007, with the playback
		// position as extra.
		if ((what == -476 || what == 201) &&
			 PlayerUtils.isMulticastSource(url)) {
			return super.onError(mp, -1007, mPlaybackPosition);
		}
		
		return super.onError(mp, what, extra);
	}

    /**
     * Chooses the implementation: the Ivi player for IviStreamSource when a class is set, the
     * native adapter when the URI is supported by a native player type, and AndroidMediaPlayer
     * otherwise.
     */
    @Override
    protected IMediaPlayer createNewPlayer(StreamSource streamSource) throws IOException, IllegalStateException {
        if (streamSource == null) throw new IllegalStateException();

        int playerType = PlayerUtils.getPlayerType();
        String uri = getStreamUri();
        // DASH and storage sources use the saved DRM player type in place of the general player
        // type.
        if (PlayerUtils.isDASHSource(uri) || PlayerUtils.isStorageSource(uri)) {
            playerType = PlayerUtils.getDRMPlayerType();
        }

        LogTv.i(this, "[np] createNewPlayer, type: ", playerType, " dataSource: ", uri, " playback position: ", mPlaybackPosition);
        IMediaPlayer player;
        if (streamSource instanceof IviStreamSource && mIviPlayerClass != null) {
            player = createIviPlayer();
        } else if (PlayerUtils.isSupportedSource(uri, playerType) && PlayerUtils.isNative(playerType)) {
            mReport.init();
            // The outer player is registered as error listener on the adapter, so native errors go
            // through onError above.
            player = new MediaPlayerNativeImpl(this);
            player.setOnErrorListener(this);
            try {
                final MediaPlayerNativeCommon mm = ((MediaPlayerNativeImpl) player).getCommon();
                TalneMexMediaPlayerNativeInterface animp = mm == null ? null : (TalneMexMediaPlayerNativeInterface) mm.getInterface();
                if (animp != null) {
                    PlayerQOS qos = animp.mQOS;
                    if (qos != null) {
                        // Registers the outer player as a QOS listener so onNotify can record the
                        // DRM type; any failure here is ignored.
                        qos.addListener(this);
                    }
                }
            }
            catch (Throwable e) { }
        } else {
            player = new AndroidMediaPlayer();
        }
        LogTv.i(this, "[np] Player created - ", player);
        preparePlayer(player);
        player.setOnInfoListener(this);
        // Clears the forced DRM flag once a player has been built.
        PlayerUtils.forceDrmPlayer(false);
        return player;
    }
    
    /**
     * The language and bandwidth selectors throw when no player exists and pass the call on
     * otherwise.
     */
    @Override
    public void selectLanguage(String language, String A_52Language)
    		throws IllegalStateException {
    	if(mPlayerImpl == null) {
    		throw new IllegalStateException();
    	}
    	
    	mPlayerImpl.setLanguage(language, A_52Language);
    }

    @Override
    public void selectLanguage(String language) throws IllegalStateException {
    	if(mPlayerImpl == null) {
    		throw new IllegalStateException();
    	}
    	
    	mPlayerImpl.setLanguage(language);
    }

    @Override
    public void selectBandwidth(int index, int adaptIndex) throws IllegalStateException {
    	if(mPlayerImpl == null) {
    		throw new IllegalStateException();
    	}
    	
    	mPlayerImpl.selectBandwidth(index, adaptIndex);
    }

	@Override
    protected void setDataSource() throws IOException {
		if (mVideoSizeChanged == null) {
			// The delayed size-change controller is created once and its pending tasks are cleared
			// on later calls.
			mVideoSizeChanged = new DelayedActionController(0, 2, TimeUnit.SECONDS);
		} else {
			mVideoSizeChanged.clearTasks();
		}

		mListeners.onSetDataSource(getStreamUri(), mStreamSource.getSeekPositionMs());
		// nothing to do until the player is created
		if (null == mPlayerImpl) {
			return;
        }

		mReport.setDataSource(getStreamUri());

		String url = getStreamUri();
		String scheme = JavaUtils.getUriScheme(url);

		// For file URIs a leading "file:" is stripped, so "file:/sdcard/a.ts" becomes
		// "/sdcard/a.ts"; the file is opened read-only and its descriptor is given to the player.
		if (!TextUtils.isEmpty(scheme) && scheme.contentEquals("file")) {
			int index = url.indexOf(FILE_SCHEME);

			if(index == 0) {
				index +=  FILE_SCHEME.length();
				url = url.substring(index);
			}

			RandomAccessFile f = null;

			try {
				f = new RandomAccessFile(url, "r");
				mPlayerImpl.setDataSource(f.getFD());
			} catch (Throwable e) {
				// On any failure the file is closed and deleted, and an IOException is thrown.
				if(null != f) {
					FileUtil.closeSilent(f);
				}
				// the local file can't be played, drop it
				new File(url).delete();
				throw new IOException();
			}
			FileUtil.closeSilent(f);
			return;
		}

		MediaPlayerNativeImpl mm = castPlayer();
        // Copies the inherited mDrmType onto the stream source before the adapter reads it in
        // setContext.
        mStreamSource.setDrmType(mDrmType);

		// A player other than the native adapter gets the seek before its data source; the native
		// player reads the seek position from the stream source.
		if (mm == null && mStreamSource.getSeekPositionMs() > 0) {
			mPlayerImpl.seekTo(mStreamSource.getSeekPositionMs());
		}

		mPlayerImpl.setDataSource(mStreamSource);
		mLanguage = null;
		mSourceId  = null;
	}

	public boolean isProtected() {
        return mDRMType != 0;
	}

	/**
	 * Converts native tracks in order, skipping null entries; a null array gives an empty result.
	 */
	public static PlayerTrackInfo[] toPlayerTracks(MediaPlayerNative.TrackInfo[] tracks, boolean includeAllAudioTracks) {
		ArrayList<PlayerTrackInfo> list = new ArrayList<PlayerTrackInfo>();

		LogTv.i("Player", "toPlayerTracks", tracks != null ? tracks.length : 0);
		if (tracks != null) {
			for (MediaPlayerNative.TrackInfo track : tracks) {
				if (track != null) {
					final int type = track.getTrackType();
					final int bitrate = track.getBitrate();
					final int width = track.getWidth();
					final int height = track.getHeight();

					PlayerTrackInfo playerTrack = new PlayerTrackInfo(type, track.isPlayback(), bitrate, track.getName(), track.getLanguage(), width, height, track.getSize(), track.getId());

					LogTv.i("Player", "track ", playerTrack.toString());
	
					list.add(playerTrack);
				}
			}
		}
		
        return list.toArray(new PlayerTrackInfo[0]);
	}

	@Override
	public void start()
	{
		// remember when playback was first started
		if (mPlayStartTime == 0) {
			// Set only once, so later starts after a pause keep the first start time.
			mPlayStartTime = System.currentTimeMillis() - 1;
		}
		
		super.start();
    }
	
	/**
	 * For the native adapter the start, resume and pause workers run directly on the calling
	 * thread; other players use the base behaviour.
	 */
	@Override
	public void startPauseAsync()
	{
		if (isNativeSupported()) {
			mStartPauseWorker.run();
		} else {
			super.startPauseAsync();
		}
	}

	@Override
	public void resumeAsync()
	{
		if (isNativeSupported()) {
			mResumeWorker.run();
		} else {
			super.resumeAsync();
		}
	}

	@Override
	public void pauseAsync()
	{
		if(isNativeSupported()) {
			mPauseWorker.run();
		} else {
			super.pauseAsync();
		}
	}

	/**
	 * Clears the QOS listeners and sends the report before the base release drops the player.
	 */
	@Override
	public void release() {
		clearQOSListeners();
		mReport.send();
		super.release();
	}
	
	private boolean isNativeSupported() {
		return mPlayerImpl != null && mPlayerImpl instanceof MediaPlayerNativeImpl; 
	}
	
	/**
	 * Returns null unless the current player is the native adapter.
	 */
	private MediaPlayerNativeImpl castPlayer() {
		return (isNativeSupported() ? (MediaPlayerNativeImpl) mPlayerImpl : null);  
	}
	
	/**
	 * The surface methods throw when no player exists and do nothing for players other than the
	 * native adapter.
	 */
	@Override
	public void onSurfaceChanged() throws IllegalStateException {
    	if(mPlayerImpl == null) {
			throw new IllegalStateException();
		}

		MediaPlayerNativeImpl mpi = castPlayer();

		if (mpi != null) {
	    	mpi.onSurfaceChanged();
		}
    }
	
	@Override
	public void onSurfaceChangePrepare() throws IllegalStateException {
    	if(mPlayerImpl == null) {
			throw new IllegalStateException();
		}

		MediaPlayerNativeImpl mpi = castPlayer();
	
		if (mpi != null) {
	    	mpi.onSurfaceChangePrepare();
		}
    }
	
	@Override
	public void setSurfaceSize(int width, int height) throws IllegalStateException {
    	if(mPlayerImpl == null) {
			throw new IllegalStateException();
		}

		MediaPlayerNativeImpl mpi = castPlayer();

	    if (mpi != null) {
	    	mpi.setSurfaceSize(width, height);
		}
    }

    public boolean isPreview() { return mIsPreview; }

    @Override
	public void setPreviewMode() throws IllegalStateException {
    	mIsPreview = true;
	}

	/**
	 * Saves the type as the persistent player type; setTemporaryPlayerType saves it as the
	 * temporary type.
	 */
	private void setPlayerType(int type) {
    	if(type == 0) {
            PlayerUtils.setPlayerType(0);
    	} else {
            PlayerUtils.setPlayerType(type);
    	}
	}
	
	private void setTemporaryPlayerType(int type) {
    	if(type == 0) {
            PlayerUtils.setTemporaryPlayerType(0);
    	} else {
            PlayerUtils.setTemporaryPlayerType(type);
    	}
	}
}
