/*
 * Wraps the platform player so that callers get default values instead of its state exceptions.
 * Two flags gate every call: mPrepared, which is set by prepare or onPrepared and cleared by a new
 * source, stop, reset, error or release; and mReleased, which only ever turns on. The expected
 * order is setDataSource, then prepare or prepareAsync, then onPrepared, which makes the pending
 * seek, chooses the remembered audio and text languages and then notifies the listener. Settings
 * that the platform rejects or cannot yet use (scaling mode, languages, seek, licence URL) are
 * kept in fields and applied later. After release, the setters do nothing and the getters return
 * 0, -1, false or empty.
 */
package com.talnemex.libmediaplayercommon.base.player;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talnemex.utils.LogTv;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * IMediaPlayer over the platform's android.media.MediaPlayer (player type 0). Each callback of the
 * platform player reaches the listener set here with this object as the source. A seek asked for
 * before the source is prepared, and the start position of a StreamSource, are made once it is
 * prepared. The platform player chooses the bandwidth of an adaptive stream itself, so its single
 * video track is the automatic one.
 */
public class AndroidMediaPlayer implements IMediaPlayer, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnTimedTextListener
{
	public static final int PLAYER_TYPE = 0;

	/**
	 * Its callbacks are all set to this object in the constructor.
	 */
	private final MediaPlayer mPlayer;

	/**
	 * Listeners of IMediaPlayer, each fed by the matching platform callback with this object as
	 * the source; release clears them all.
	 */
	private OnPreparedListener mPreparedListener;
	private OnBufferingUpdateListener mBufferingUpdateListener;
	private OnCompletionListener mCompletionListener;
	private OnSeekCompleteListener mSeekCompleteListener;
	private OnErrorListener mErrorListener;
	private OnInfoListener mInfoListener;
	private OnVideoSizeChangedListener mVideoSizeChangedListener;
	private OnTimedTextListener mTimedTextListener;

	/**
	 * Volatile so that a change made on one thread, by a call or by a platform callback, is seen
	 * by the others.
	 */
	private volatile boolean mPrepared;
	private volatile boolean mReleased;
	/**
	 * Position to seek to once prepared, or -1.
	 */
	private int mSeekOnPrepared = -1;
	/**
	 * -1 until a scaling mode is asked for; reset keeps it.
	 */
	private int mScalingMode = -1;
	/**
	 * Last percent from onBufferingUpdate; reset and onPrepared set it back to 0.
	 */
	private int mBufferPercentage;
	private String mLicenceServerUrl;
	private String mAudioLanguage;
	private String mTimedTextLanguage;

	public AndroidMediaPlayer()
	{
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		mPlayer.setOnTimedTextListener(this);
	}

	@Override
	public int getAudioSessionId()
	{
		// Returns 0 after release instead of touching the released platform player.
		return mReleased ? 0 : mPlayer.getAudioSessionId();
	}

	@Override
	public int getCurrentPosition()
	{
		// Returns 0 before the source is prepared, and also when the platform player throws
		// because it is in a wrong state.
		if (!mPrepared || mReleased)
			return 0;
		try
		{
			return mPlayer.getCurrentPosition();
		} catch (IllegalStateException e)
		{
			return 0;
		}
	}

	/**
	 * -1 for a live stream or before the source is prepared.
	 */
	@Override
	public int getDuration()
	{
		if (!mPrepared || mReleased)
			return -1;
		try
		{
			return mPlayer.getDuration();
		} catch (IllegalStateException e)
		{
			return -1;
		}
	}

	@Override
	public int getVideoWidth()
	{
		return mReleased ? 0 : mPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight()
	{
		return mReleased ? 0 : mPlayer.getVideoHeight();
	}

	@Override
	public int getBufferPercentage()
	{
		return mBufferPercentage;
	}

	@Override
	public int getPlayerType()
	{
		return PLAYER_TYPE;
	}

	@Override
	public boolean isPlaying()
	{
		if (mReleased)
			return false;
		try
		{
			return mPlayer.isPlaying();
		} catch (IllegalStateException e)
		{
			return false;
		}
	}

	@Override
	public boolean canPause()
	{
		return mPrepared && !mReleased;
	}

	@Override
	public boolean canSeekBackward()
	{
		// Seeking needs a positive duration, so live streams (-1), unprepared sources and a
		// duration of 0 all refuse it.
		return getDuration() > 0;
	}

	@Override
	public boolean canSeekForward()
	{
		return getDuration() > 0;
	}

	@Override
	public void setDataSource(StreamSource streamSource) throws IllegalStateException, IOException,
			IllegalArgumentException, SecurityException
	{
		// A new source is unprepared. Its seek position is taken only when above 0, and its
		// language and licence URL only when not empty; otherwise the earlier values, including a
		// seek asked for before, stay.
		mPrepared = false;
		mPlayer.setDataSource(streamSource.getUri());
		if (streamSource.getSeekPositionMs() > 0)
			mSeekOnPrepared = streamSource.getSeekPositionMs();
		if (!TextUtils.isEmpty(streamSource.getLanguage()))
			mAudioLanguage = streamSource.getLanguage();
		if (!TextUtils.isEmpty(streamSource.getLicenseServer()))
			mLicenceServerUrl = streamSource.getLicenseServer();
		// Re-applies a kept scaling mode now that the platform player has a source.
		applyScalingMode();
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws IllegalStateException, IOException,
			IllegalArgumentException, SecurityException
	{
		mPrepared = false;
		mPlayer.setDataSource(fd);
		applyScalingMode();
	}

	/**
	 * The platform player plays no protected streams, so the URL is only kept.
	 */
	@Override
	public void setLicenceServer(String url)
	{
		mLicenceServerUrl = url;
	}

	public String getLicenceServer()
	{
		return mLicenceServerUrl;
	}

	/**
	 * The platform player reports the prepared source to its listener also after a synchronous
	 * prepare.
	 */
	@Override
	public void prepare() throws IllegalStateException, IOException
	{
		// Sets the flag only after a synchronous prepare succeeds; if prepare throws, the source
		// stays unprepared.
		mPlayer.prepare();
		mPrepared = true;
	}

	@Override
	public void prepareAsync() throws IllegalStateException, IOException
	{
		// mPrepared stays false until the platform calls onPrepared.
		mPlayer.prepareAsync();
	}

	@Override
	public void start() throws IllegalStateException
	{
		mPlayer.start();
	}

	@Override
	public void pause() throws IllegalStateException
	{
		mPlayer.pause();
	}

	@Override
	public void stop() throws IllegalStateException
	{
		// A stopped platform player needs a new prepare, so the getters fall back to their
		// defaults.
		mPrepared = false;
		mPlayer.stop();
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException
	{
		// Example: seekTo(30000) before preparing stores 30000 and onPrepared makes the seek; a
		// later call before preparing replaces the stored position.
		if (mReleased)
			return;
		if (!mPrepared)
		{
			mSeekOnPrepared = msec;
			return;
		}
		mPlayer.seekTo(msec);
	}

	@Override
	public void reset()
	{
		if (mReleased)
			return;
		// Clears the pending seek and the buffer percentage, but keeps the languages, scaling
		// mode, licence URL and listeners for the next source.
		mPrepared = false;
		mSeekOnPrepared = -1;
		mBufferPercentage = 0;
		mPlayer.reset();
	}

	@Override
	public void release()
	{
		if (mReleased)
			return;
		// The flag is set first so any later call returns early; the listeners are cleared so
		// platform callbacks that still arrive reach no one.
		mReleased = true;
		mPrepared = false;
		mPreparedListener = null;
		mBufferingUpdateListener = null;
		mCompletionListener = null;
		mSeekCompleteListener = null;
		mErrorListener = null;
		mInfoListener = null;
		mVideoSizeChangedListener = null;
		mTimedTextListener = null;
		mPlayer.release();
	}

	@Override
	public void setDisplay(SurfaceHolder surfaceHolder)
	{
		if (!mReleased)
			mPlayer.setDisplay(surfaceHolder);
	}

	@Override
	public void setSurface(Surface surface)
	{
		if (!mReleased)
			mPlayer.setSurface(surface);
	}

	/**
	 * The platform player draws into the view's holder.
	 */
	@Override
	public boolean setSurfaceView(SurfaceView surfaceView)
	{
		if (mReleased || surfaceView == null)
			return false;
		mPlayer.setDisplay(surfaceView.getHolder());
		return true;
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn)
	{
		if (!mReleased)
			mPlayer.setScreenOnWhilePlaying(screenOn);
	}

	/**
	 * The platform player takes the mode only once it has a source; until then it is kept.
	 */
	@Override
	public void setVideoScalingMode(int mode)
	{
		mScalingMode = mode;
		applyScalingMode();
	}

	private void applyScalingMode()
	{
		// Does nothing until a mode is set or after release; a mode the platform rejects is simply
		// kept for setDataSource to try again.
		if (mScalingMode < 0 || mReleased)
			return;
		try
		{
			mPlayer.setVideoScalingMode(mScalingMode);
		} catch (RuntimeException ignored)
		{
			// no source yet; applied with the source
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setAudioStreamType(int streamType)
	{
		if (!mReleased)
			mPlayer.setAudioStreamType(streamType);
	}

	@Override
	public void setLooping(boolean looping)
	{
		if (!mReleased)
			mPlayer.setLooping(looping);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume)
	{
		if (!mReleased)
			mPlayer.setVolume(leftVolume, rightVolume);
	}

	/**
	 * The platform player collects no statistic.
	 */
	@Override
	public void setStatistic(boolean enable)
	{
	}

	@Override
	public String[] getStatistic()
	{
		return new String[0];
	}

	@Override
	public PlayerTrackInfo[] getTracks() throws IllegalStateException
	{
		// No tracks before the source is prepared.
		if (!mPrepared || mReleased)
			return new PlayerTrackInfo[0];

		final MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
		final ArrayList<PlayerTrackInfo> result = new ArrayList<>();
		for (int i = 0; tracks != null && i < tracks.length; i++)
		{
			final MediaPlayer.TrackInfo track = tracks[i];
			if (track == null)
				continue;
			final int type = track.getTrackType();
			final String language = track.getLanguage();
			final boolean video = type == PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO;
			// A track's id is its index in the platform list as a string, and only video tracks
			// carry the current video size; for example, the third track gets the id "2".
			result.add(new PlayerTrackInfo(type, isSelected(type, i), 0, getTrackName(track, i), language,
					video ? getVideoWidth() : 0, video ? getVideoHeight() : 0, 0, String.valueOf(i)));
		}
		return result.toArray(new PlayerTrackInfo[0]);
	}

	private boolean isSelected(int type, int index)
	{
		// getSelectedTrack exists only from Lollipop, so on earlier versions audio and text tracks
		// report themselves as not selected.
		if (type == PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO)
			return true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;
		try
		{
			return mPlayer.getSelectedTrack(type) == index;
		} catch (RuntimeException e)
		{
			return false;
		}
	}

	private static String getTrackName(MediaPlayer.TrackInfo track, int index)
	{
		final String language = track.getLanguage();
		// "und" is the ISO 639 code for an undetermined language. Example: "deu" gives that
		// language's display name in the default locale, while "und" or no language at index 2
		// gives "track 2".
		if (!TextUtils.isEmpty(language) && !"und".equals(language))
		{
			final String name = new Locale(language).getDisplayLanguage();
			if (!TextUtils.isEmpty(name))
				return name;
		}
		return "track " + index;
	}

	/**
	 * The platform player chooses the bandwidth of an adaptive stream itself.
	 */
	@Override
	public void selectBandwidth(int bandwidth, int limit) throws IllegalStateException
	{
	}

	@Override
	public void setLanguage(String language)
	{
		// Stored so that onPrepared applies it to a new source; the immediate selection happens
		// only once prepared.
		mAudioLanguage = language;
		selectTrackByLanguage(PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO, language);
	}

	@Override
	public void setLanguage(String audioLanguage, String timedTextLanguage)
	{
		mAudioLanguage = audioLanguage;
		mTimedTextLanguage = timedTextLanguage;
		selectTrackByLanguage(PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO, audioLanguage);
		selectTrackByLanguage(PlayerTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, timedTextLanguage);
	}

	/**
	 * Selects the first track of the type whose language starts with the given one; nothing
	 * happens before the source is prepared or when no track matches.
	 */
	private void selectTrackByLanguage(int type, String language)
	{
		if (!mPrepared || mReleased || TextUtils.isEmpty(language))
			return;
		try
		{
			final MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
			for (int i = 0; tracks != null && i < tracks.length; i++)
			{
				final MediaPlayer.TrackInfo track = tracks[i];
				// A case-insensitive prefix match; for example, "en" matches a track tagged "eng".
				// The first matching track is selected.
				if (track != null && track.getTrackType() == type && track.getLanguage() != null
						&& track.getLanguage().toLowerCase(Locale.US).startsWith(language.toLowerCase(Locale.US)))
				{
					mPlayer.selectTrack(i);
					return;
				}
			}
		} catch (RuntimeException e)
		{
			// A platform failure is only logged, and the selection stays as it was.
			LogTv.e(this, e);
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener)
	{
		mPreparedListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
		mBufferingUpdateListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mCompletionListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
	{
		mSeekCompleteListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener)
	{
		mErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener)
	{
		mInfoListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
	{
		mVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnTimedTextListener(OnTimedTextListener listener)
	{
		mTimedTextListener = listener;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The flag is set first because selectTrackByLanguage returns early while unprepared. The
		// pending seek runs only when above 0 and is cleared either way.
		mPrepared = true;
		mBufferPercentage = 0;
		if (mSeekOnPrepared > 0)
		{
			try
			{
				mPlayer.seekTo(mSeekOnPrepared);
			} catch (IllegalStateException e)
			{
				LogTv.e(this, e);
			}
		}
		mSeekOnPrepared = -1;
		// Example: a StreamSource with language "fr" selects the first French audio track here,
		// before the listener hears of the prepared source.
		if (!TextUtils.isEmpty(mAudioLanguage) || !TextUtils.isEmpty(mTimedTextLanguage))
		{
			selectTrackByLanguage(PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO, mAudioLanguage);
			selectTrackByLanguage(PlayerTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mTimedTextLanguage);
		}
		// The field is read once into a local, so release clearing it between the check and the
		// call cannot cause a null call.
		final OnPreparedListener listener = mPreparedListener;
		if (listener != null)
			listener.onPrepared(this);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		mBufferPercentage = percent;
		final OnBufferingUpdateListener listener = mBufferingUpdateListener;
		if (listener != null)
			listener.onBufferingUpdate(this, percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		final OnCompletionListener listener = mCompletionListener;
		if (listener != null)
			listener.onCompletion(this);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		final OnSeekCompleteListener listener = mSeekCompleteListener;
		if (listener != null)
			listener.onSeekComplete(this);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// The platform player is in an error state, so the getters fall back to their defaults. A
		// false result, given also when there is no listener, makes the platform player call
		// onCompletion as well.
		mPrepared = false;
		final OnErrorListener listener = mErrorListener;
		return listener != null && listener.onError(this, what, extra);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		final OnInfoListener listener = mInfoListener;
		// false when there is no listener to handle the info.
		return listener != null && listener.onInfo(this, what, extra);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		final OnVideoSizeChangedListener listener = mVideoSizeChangedListener;
		if (listener != null)
			listener.onVideoSizeChanged(this, width, height);
	}

	@Override
	public void onTimedText(MediaPlayer mp, TimedText text)
	{
		final OnTimedTextListener listener = mTimedTextListener;
		// Only the text is passed on; a callback without TimedText passes null.
		if (listener != null)
			listener.onTimedText(this, text != null ? text.getText() : null);
	}

	@Override
	public String toString()
	{
		// Example: "AndroidMediaPlayer@1b6d3586 prepared".
		return "AndroidMediaPlayer@" + Integer.toHexString(hashCode()) + (mPrepared ? " prepared" : "")
				+ (mReleased ? " released" : "");
	}
}
