/*
 * Video-on-demand control fragment built on PlayerControlsBase. newInstance stores the duration
 * and paused state as arguments, and onViewCreated reads them back and syncs the timeline, the
 * total time and the pause button with the listener's current position. Four seek buttons get
 * fixed signed offsets. While the user drags the timeline, the preview seeks only on jumps larger
 * than 3000. The secondary progress shows the position plus the listener's buffering amount,
 * scaled to the timeline's maximum.
 */
package com.talnemex.tv5.fragment.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.talnemex.tv5.R;
import com.talnemex.utils.LogTv;

public class VodControls extends PlayerControlsBase {

    public static VodControls newInstance(int dur, boolean isPaused) {
        VodControls fragment = new VodControls();
        Bundle args = new Bundle();
        // The keys "dur" and "isPause" must match the ones read in onViewCreated.
        args.putInt("dur", dur);
        args.putBoolean("isPause", isPaused);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fullscreen_vod_controls, container, false);
    }


    @Override
    protected void buildControls(View mainView) {
        // Backward offsets are negative and forward offsets positive. The two outer buttons use
        // 20000 and pass true as the last argument.
        buildVodControl(R.id.fullscreen_buttons_fast_rewind, mainView, -20000, true);
        buildVodControl(R.id.fullscreen_buttons_rewind, mainView, -4000, false);
        buildVodControl(R.id.fullscreen_buttons_forward, mainView, 5000, false);
        buildVodControl(R.id.fullscreen_buttons_fast_forward, mainView, 20000, true);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mIsTracking) {
            // Throttles preview seeks: with a preview target of 60000, progress 62000 (a
            // difference of 2000) is ignored, while 64000 (a difference of 4000) seeks and
            // increments the counter.
            if (fromUser && Math.abs(progress - mSeekLivePreview.getSeekTo()) > 3000) {
                LogTv.d(this, "onProgressChanged, progress:", progress);
                mSeekLivePreview.seekTo(progress);
                mProgressChangedCounter++;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mDuration = args.getInt("dur", 0);
            mIsPaused = args.getBoolean("isPause", false);
        } else {
            // Without arguments the controls start at zero duration and not paused.
            mDuration = 0;
            mIsPaused = false;
        }
        setProgress(mControlsListener != null ? mControlsListener.getCurrentPosition() : 0, mDuration, mIsPaused);
        mPauseButton.requestFocus();
    }

    @Override
    public void setProgress(int currentPosition, int duration, boolean isPaused) {
        LogTv.d(this, "setProgress: progress = ", currentPosition, " duration = ", duration, "paused = ", isPaused);
        // A negative duration is clamped to 0 so the timeline maximum never goes negative.
        mDuration = duration < 0 ? 0 : duration;
        mTimeline.setMax(mDuration);
        mIsPaused = isPaused;
        setTimelineProgress(currentPosition);
        mTotalTimeTextView.setText(formatTime(mDuration));
        if (mPauseButton != null) {
            // Checked means playing, so the state is the inverse of isPaused.
            mPauseButton.setChecked(!isPaused);
        }
    }

    @Override
    public void setTimelineProgress(int progress) {
        // Negative positions are ignored. During a user drag, playback updates are skipped so the
        // thumb is not pulled back.
        if (progress < 0) return;
        if (!mIsTracking) {
            setElapsedTime(progress);
            mTimeline.setProgress(progress);
            if (mDuration > 0 && mControlsListener != null) {
                // The sum is widened to long so that multiplying by the maximum cannot overflow
                // int. For example, progress 30000, buffering 10000, max 120000 and duration
                // 120000 give (40000 × 120000) / 120000 = 40000. The mDuration > 0 check prevents
                // division by zero.
                final long secondaryProgress = (long) progress + mControlsListener.getCurrentBuffering();
                mTimeline.setSecondaryProgress((int) (secondaryProgress * mTimeline.getMax() / mDuration));
            }
        }
    }


    @Override
    protected void updateSeekTextView(int relativeSeekTime) {
        LogTv.d(this, "updateSeekTextView, relativeSeekTime = ", relativeSeekTime);
        // Zero means the seek has finished, so the label is hidden through
        // mSeekTimeDisappearRunnable after 1500 ms.
        if (relativeSeekTime == 0) {
            mHandler.postDelayed(mSeekTimeDisappearRunnable, 1500);
        } else {
            mSeekTimeTextView.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            // formatTime always receives the magnitude and the sign is prepended, so -4000 becomes
            // "-" followed by formatTime(4000).
            if (relativeSeekTime > 0) {
                builder.append("+");
                builder.append(formatTime(relativeSeekTime));
            } else {
                builder.append("-");
                builder.append(formatTime(-relativeSeekTime));
            }
            mSeekTimeTextView.setText(builder.toString());
        }
    }

}
