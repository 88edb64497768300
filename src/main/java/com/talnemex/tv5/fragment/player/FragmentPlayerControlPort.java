/*
 * Portrait player overlay with fullscreen, crop, play, pause and stop buttons plus a progress bar.
 * Button clicks go to the enclosing FragmentPlayer found in onCreate, and the play and pause
 * buttons swap visibility so only one of them shows. When the view is created, a Callback that
 * reports VOD playback makes it show the player's current progress; otherwise the stop button is
 * shown. Later progress updates arrive through setProgress.
 */
package com.talnemex.tv5.fragment.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.tv5.fragment.player.fragments.BaseHidablePlayerControl;
import com.talnemex.utils.LogTv;

public class FragmentPlayerControlPort extends BaseHidablePlayerControl implements
		View.OnClickListener {
	protected static final String KEY_CURRENT_QUALITY = "key_current_quality";
	private FragmentPlayer mFragmentPlayer;
	private View mPlayButton;
	private View mPauseButton;
	private View mStopButton;
	private ProgressBar mProgressBar;

	private Callback mCallback;

	private boolean canCrop() {
		return mFragmentPlayer != null && mFragmentPlayer.canCrop();
	}

	/**
	 * curFormat goes into the arguments Bundle, while the callback is kept only on this instance.
	 */
	public static FragmentPlayerControlPort newInstance(int curFormat, Callback callbackProvider) {
		FragmentPlayerControlPort fragment = new FragmentPlayerControlPort();

		Bundle args = new Bundle();
		args.putInt(KEY_CURRENT_QUALITY, curFormat);
		fragment.setQualityCallback(callbackProvider);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fullscreen:
				mFragmentPlayer.lockFullscreen();
				break;
			case R.id.crop:
				// Crop is applied only if the parent player exists and reports that it can crop,
				// which is the same check that sets the button's visibility.
				if (canCrop()) {
					mFragmentPlayer.changeScaleType();
				}
				break;
			case R.id.play:
				mPauseButton.setVisibility(View.VISIBLE);
				mPlayButton.setVisibility(View.GONE);
				mFragmentPlayer.onControlsPlay();
				break;
			case R.id.pause:
				mPauseButton.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.VISIBLE);
				mFragmentPlayer.onControlsPause();
				break;
			case R.id.stop:
				mStopButton.setVisibility(View.GONE);
				mFragmentPlayer.releasePlayerByUser();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentPlayer = castParent(FragmentPlayer.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.item_player_port_control, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.fullscreen).setOnClickListener(this);
		final View cropButton = view.findViewById(R.id.crop);
		if (cropButton != null) {
			// The crop button is optional in the layout, and it shows only when the parent player
			// supports cropping.
			cropButton.setVisibility(canCrop() ? View.VISIBLE : View.GONE);
			cropButton.setOnClickListener(this);
		}
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		mPlayButton = view.findViewById(R.id.play);
		mPauseButton = view.findViewById(R.id.pause);
		mStopButton = view.findViewById(R.id.stop);

		mPlayButton.setOnClickListener(this);
		mPauseButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);

		if (mCallback != null && mCallback.isVodPlaying()) {
			int curPos = mFragmentPlayer.getCurrentPosition();
			// A negative position means none is known yet, so the initial progress is left for a
			// later setProgress call.
			if (curPos >= 0) {
				setProgress(curPos, mFragmentPlayer.getDuration(), mFragmentPlayer.isPaused());
			}
		} else {
			// Outside VOD playback, or when no callback is set, the stop button is made visible.
			mStopButton.setVisibility(View.VISIBLE);
		}
	}

	public void setProgress(int progress, int duration, boolean isPaused) {
		LogTv.d(this, "setProgress: progress = ", progress, " duration = ", duration);
		if (mProgressBar != null) {
			// A zero or negative duration hides the bar rather than dividing by it; for example,
			// progress 30000 of duration 120000 gives 100 * 30000 / 120000 = 25 percent by integer
			// division.
			if (duration > 0) {
				mProgressBar.setProgress(100 * progress / duration);
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		if (mPauseButton != null) {
			// Pause shows while playing and play shows while paused, mirroring what onClick does.
			mPauseButton.setVisibility(isPaused ? View.GONE : View.VISIBLE);
		}
		if (mPlayButton != null) {
			mPlayButton.setVisibility(isPaused ? View.VISIBLE : View.GONE);
		}
	}

	public void setQualityCallback(Callback callback) {
		mCallback = callback;
	}

	public interface Callback {
		void setHlsEnabled(boolean isAuto);
		boolean isVodPlaying();
	}

	public static FragmentPlayerControlPort newInstance() {
		return new FragmentPlayerControlPort();
	}
}
