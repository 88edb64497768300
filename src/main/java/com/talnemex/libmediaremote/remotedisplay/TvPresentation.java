/*
 * Plays a video URL on a secondary display, starting from a given position. Creating the
 * presentation registers a surface callback; once the surface exists, a player is built and
 * prepared asynchronously, and when preparation finishes playback starts with audio focus held and
 * an optional seek. mSurfaceHolder is shared state: surfaceCreated sets it, release clears it, and
 * initPlayer, startPlayer and onPrepared all do nothing useful without it. Destroying the surface
 * releases the player and dismisses the presentation, and a player whose preparation ends after
 * that is discarded instead of kept.
 */
package com.talnemex.libmediaremote.remotedisplay;

import android.app.Presentation;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.utils.LogTv;

/**
 * The presentation to show on the second screen.
 */
public class TvPresentation extends Presentation
		implements SurfaceHolder.Callback, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener {
	private SurfaceView mPresentationSurfaceView;
	private AudioManager mAudManager;

	/**
	 * Assigned only in onPrepared, so it stays null while preparation is running and also when
	 * creation fails in initPlayer.
	 */
	private IMediaPlayer mPlayer;
	/**
	 * Non-null only between surfaceCreated and release, and it is the flag the other methods use
	 * to tell whether the surface is still alive.
	 */
	private SurfaceHolder mSurfaceHolder;
	private boolean mIsPrepared;

	/**
	 * Optional outside callback, run by startPlayer just before start, so it fires on every start
	 * and not only once per preparation.
	 */
	private IMediaPlayer.OnPreparedListener mPreparedListener;
	private final String mVideoUrl;
	/**
	 * Only a value above zero causes a seek after start; zero or negative starts at the beginning.
	 */
	private final int mStartPosition;

	public TvPresentation(Context presentationContext, Display display, String videoUrl, int startPosition) {
		super(presentationContext, display);
		mVideoUrl = videoUrl;
		mStartPosition = startPosition;
	}

	/**
	 * Any error while building the player is printed and swallowed, which leaves mPlayer null and
	 * no playback running. The URL is passed as both the first and the last StreamSource argument,
	 * with the default audio track language between them.
	 */
	private void initPlayer() {
		if (mSurfaceHolder == null) return;
		try {
			TalneMexMediaPlayer mediaPlayer = MediaPlayerCreationHelper.createMediaPlayer();
			StreamSource stream = new StreamSource(mVideoUrl, 0,
					PlayerPreferencesHelper.getAudioTrackDefaultLanguage(), mVideoUrl);
			mediaPlayer.setDataSource(stream);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);

			mediaPlayer.setDisplay(mSurfaceHolder);
			mediaPlayer.setScreenOnWhilePlaying(true);
			PlayerUtils.onSpbPlayerCreated(mediaPlayer);

			// The prepared player comes back through onPrepared, which is where mPlayer gets
			// assigned.
			mediaPlayer.prepareAsync();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The holder is cleared first so that a preparation finishing later sees no surface and throws
	 * its player away. All the cleanup steps share one try block, so a failure in one skips the
	 * steps after it, but dismiss still runs.
	 */
	private void release() {
		mSurfaceHolder = null;
		try {
			mAudManager.setParameters("bgm_state=false");
			mAudManager.abandonAudioFocus(afChangeListener);
			mPlayer.reset();
			mPlayer.release();
		} catch (Throwable ignored) {
		}
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int layerType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
				: WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		// From Android S on, a presentation's window context takes no other window type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) getWindow().setType(layerType);

		mAudManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		setContentView(R.layout.sample_media_router_presentation);

		mPresentationSurfaceView = findViewById(R.id.surface_view);

		SurfaceHolder surfaceHolder = mPresentationSurfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// This callback is what drives surfaceCreated and then initPlayer; without it no player is
		// ever created.
		surfaceHolder.addCallback(this);
		LogTv.i(this, "Presentation created");
	}

	/**
	 * Only a permanent focus loss does anything, and then it only abandons focus; gain and
	 * transient losses leave playback as it is.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					mAudManager.abandonAudioFocus(afChangeListener);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The call order is: notify the outside listener, request music focus, set the parameter,
	 * start, then seek. For example, a start position of 5000 seeks to 5000 right after start,
	 * while 0 skips the seek.
	 */
	private void startPlayer() {
		if (mPlayer == null) return;
		if (mSurfaceHolder == null) return;
		if (mPreparedListener != null) mPreparedListener.onPrepared(mPlayer);
		mAudManager.requestAudioFocus(
				afChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN
		);
		mAudManager.setParameters("bgm_state=true");
		mPlayer.start();
		if (mStartPosition > 0) mPlayer.seekTo(mStartPosition);
	}

	public IMediaPlayer getPlayer() {
		return mPlayer;
	}

	public boolean hasMediaPlayer() {
		return mPlayer != null;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
	}

	/**
	 * When the surface is already gone, the prepared player is reset and released here and never
	 * stored, so hasMediaPlayer stays false.
	 */
	@Override
	public void onPrepared(IMediaPlayer mp) {
		if (mSurfaceHolder == null) {
			try {
				mp.reset();
				mp.release();
			} catch (Throwable ignored) {
			}
			return;
		}
		mPlayer = mp;
		startPlayer();
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener preparedListener) {
		mPreparedListener = preparedListener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

	}

	/**
	 * The first surface builds a player. If a player already exists, it is restarted through
	 * startPlayer and no second one is built.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;
		if (mPlayer == null) {
			initPlayer();
		} else {

			startPlayer();
		}
	}

	/**
	 * Losing the surface ends the whole presentation, not just playback.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		release();
	}
}
