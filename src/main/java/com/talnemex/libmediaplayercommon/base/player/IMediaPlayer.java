package com.talnemex.libmediaplayercommon.base.player;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A media player as the app drives it: the calls of android.media.MediaPlayer plus track,
 * bandwidth, language and DRM licence selection. Implementations: AndroidMediaPlayer (over the
 * platform player), the native player adapter in libtvmediaplayer, and TalneMexMediaPlayer, which
 * wraps one of them. Each callback gets the player it comes from.
 */
public interface IMediaPlayer
{
	int getAudioSessionId();

	int getCurrentPosition();

	int getDuration();

	int getVideoWidth();

	int getVideoHeight();

	int getBufferPercentage();

	/**
	 * -1 when unknown; 0 is the platform player, higher values the native player's decoders.
	 */
	int getPlayerType();

	boolean isPlaying();

	boolean canPause();

	boolean canSeekBackward();

	boolean canSeekForward();

	void setDataSource(StreamSource streamSource) throws IllegalStateException, IOException,
			IllegalArgumentException, SecurityException;

	void setDataSource(FileDescriptor fd) throws IllegalStateException, IOException,
			IllegalArgumentException, SecurityException;

	void setLicenceServer(String url);

	void prepare() throws IllegalStateException, IOException;

	void prepareAsync() throws IllegalStateException, IOException;

	void start() throws IllegalStateException;

	void pause() throws IllegalStateException;

	void stop() throws IllegalStateException;

	void seekTo(int msec) throws IllegalStateException;

	void reset();

	void release();

	void setDisplay(SurfaceHolder surfaceHolder);

	void setSurface(Surface surface);

	/**
	 * @return whether this player renders into the view itself
	 */
	boolean setSurfaceView(SurfaceView surfaceView);

	void setScreenOnWhilePlaying(boolean screenOn);

	void setVideoScalingMode(int mode);

	void setAudioStreamType(int streamType);

	void setLooping(boolean looping);

	void setVolume(float leftVolume, float rightVolume);

	/**
	 * Turns collecting of statistic lines on or off; getStatistic returns (and forgets) the lines
	 * collected so far.
	 */
	void setStatistic(boolean enable);

	String[] getStatistic();

	PlayerTrackInfo[] getTracks() throws IllegalStateException;

	/**
	 * @param bandwidth the bitrate (bits per second) of the video track to play; 0 lets the player
	 *                  choose (auto)
	 * @param limit     the highest bitrate the player may choose by itself; 0 for no limit
	 */
	void selectBandwidth(int bandwidth, int limit) throws IllegalStateException;

	void setLanguage(String language);

	/**
	 * @param audioLanguage    language of the audio track
	 * @param timedTextLanguage language of the subtitles (or the second audio encoding)
	 */
	void setLanguage(String audioLanguage, String timedTextLanguage);

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnTimedTextListener(OnTimedTextListener listener);

	interface OnPreparedListener
	{
		void onPrepared(IMediaPlayer mp);
	}

	interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	interface OnCompletionListener
	{
		void onCompletion(IMediaPlayer mp);
	}

	interface OnSeekCompleteListener
	{
		void onSeekComplete(IMediaPlayer mp);
	}

	interface OnErrorListener
	{
		/**
		 * @return true when the error was handled; otherwise the player reports completion
		 */
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener
	{
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
	}

	interface OnTimedTextListener
	{
		void onTimedText(IMediaPlayer mp, String text);
	}

	/**
	 * Streaming protocols and containers a server may offer and a player may accept.
	 */
	enum StreamType
	{
		STREAM_TYPE_RTSP,
		STREAM_TYPE_HLS,
		STREAM_TYPE_MPEG_DASH,
		STREAM_TYPE_VIDEO_H264,
		STREAM_TYPE_AUDIO_MP4A
	}

	/**
	 * Content protection systems. The ordinal is the DRM type number the players use
	 * (TalneMexMediaPlayer.MEDIA_PLAYER_DRM_TYPE_*), so DRM_TYPE_NONE must stay first (0).
	 */
	enum DRMType
	{
		DRM_TYPE_NONE,
		DRM_TYPE_CENC,
		DRM_TYPE_WIDEVINE,
		DRM_TYPE_PLAYREADY,
		DRM_TYPE_VMX,
		DRM_TYPE_MARLIN,
		DRM_TYPE_CLEARKEY,
		DRM_TYPE_ADOBEDRM
	}

	/**
	 * A stream kind: its protocol and its protection.
	 */
	final class Stream
	{
		private final StreamType mType;
		private final DRMType mDrmType;

		public Stream(StreamType type, DRMType drmType)
		{
			mType = type;
			mDrmType = drmType;
		}

		public StreamType getType()
		{
			return mType;
		}

		public DRMType getDrmType()
		{
			return mDrmType;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof Stream))
				return false;
			final Stream other = (Stream) o;
			return mType == other.mType && mDrmType == other.mDrmType;
		}

		@Override
		public int hashCode()
		{
			return 31 * (mType != null ? mType.hashCode() : 0) + (mDrmType != null ? mDrmType.hashCode() : 0);
		}

		@Override
		public String toString()
		{
			return "Stream[" + mType + ", " + mDrmType + "]";
		}
	}
}
