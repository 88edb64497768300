/*
 * Holds the shared logic of video-on-demand player controls: a pause toggle, a seek bar timeline
 * and seek buttons that step the position while held, all reporting to an OnControlsListener
 * parent. Seeks are serialized: mSeekComplete says whether the player finished the last one, and
 * mPendingSeek holds a queued target in ms or one of three negative markers telling onSeekComplete
 * what to do next. The timeline is refreshed by a self-reposting runnable on mHandler, and the
 * seek-button loop advances by re-posting after each completed seek. Subclasses supply the buttons
 * and the text rendering.
 */
package com.talnemex.tv5.fragment.player.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnemex.tv5.R;
import com.talnemex.utils.LogTv;

public abstract class PlayerControlsBase extends BaseHidablePlayerControl implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    final class SeekTimeDisappearRunnable implements Runnable {
        @Override
        public void run() {
            mSeekTimeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Performs one step of a held seek button. It moves the player by mSeekInterval from the
     * current position, and with acceleration on it grows the step once the button has been held
     * long enough.
     */
    final class SeekTimeUpdateRunnable implements Runnable {
        private int mSeekInterval = SEEK_INTERVAL_SMALL;
        private int mSeekStartTime;
        private long mStartTime;
        private boolean mAccelerate = false;
        private static final int SEEK_ACCELERATE_INTERVAL = 4000;

        /**
         * mStartTime 0 is the marker that cancels the delayed label update posted by run.
         */
        public void clear() {
            mStartTime = 0;
            mSeekInterval = 0;
            mAccelerate = false;
        }

        @Override
        public void run() {
            LogTv.d(this, "SeekTimeUpdateRunnable run()");
            int seekInterval = mSeekInterval;
            long diff = System.currentTimeMillis() - mStartTime;
            // Past 4000 ms of holding, the doubled hold time is added in the step's direction and
            // capped at 60000 ms. For example, a 20000 ms step held 5000 ms becomes 20000 + 10000
            // = 30000; held 25000 ms it would reach 70000 and is capped at 60000.
            if (mAccelerate && diff > SEEK_ACCELERATE_INTERVAL) {
                diff *= 2;
                if (seekInterval > 0) {
                    seekInterval += diff;
                    if (seekInterval > MAX_SEEK_INTERVAL) {
                        seekInterval = MAX_SEEK_INTERVAL;
                    }
                } else {
                    seekInterval -= diff;
                    if (seekInterval < -MAX_SEEK_INTERVAL) {
                        seekInterval = -MAX_SEEK_INTERVAL;
                    }
                }
            }
            int pos = mControlsListener.getCurrentPosition();
            int seekTo = pos + seekInterval;
            LogTv.d(this, "Controls seek, pos:" + pos + " seekTo:" + seekTo + " seekInterval:" + seekInterval);
            // Targets outside 0..duration are skipped. After a seek, the INTERVAL marker overrides
            // whatever run stored, so onSeekComplete re-posts this runnable instead of replaying a
            // queued target; this keeps the loop going while the button is held.
            if (seekTo >= 0 && seekTo < mDuration) {
                mSeekLivePreview.seekToNow(seekTo);
                // Mark the pending seek as driven by the seek buttons
                mPendingSeek = PENDING_SEEK_INTERVAL;
            }

            // One second later the label shows the whole-second distance from where the press
            // began. For example, 47800 ms now and 12300 ms at the start gives (47 - 12) * 1000 =
            // 35000.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mStartTime == 0) {
                        return;
                    }
                    final int currentPosition = mControlsListener.getCurrentPosition();
                    if (currentPosition >= 0) {
                        updateSeekTextView((currentPosition / 1000 - mSeekStartTime / 1000) * 1000); // sec to millis
                        // progress bar update code
                        setTimelineProgress(currentPosition);
                    }
                }
            }, 1000);
        }

        /**
         * Called on each press. Capturing the start position here makes the label relative to the
         * press, not to the start of the video.
         */
        public void setInterval(int interval, boolean accelerate) {
            mSeekInterval = interval;
            mAccelerate = accelerate;
            mStartTime = System.currentTimeMillis();
            // Our seek target is relative to current player position
            mSeekStartTime = mControlsListener.getCurrentPosition();
        }
    }

    /**
     * Drives a seek button from both touch and D-pad center/Enter keys, so press and release run
     * the same paths.
     */
    private class OnSeekTouchListener implements View.OnTouchListener, View.OnKeyListener {
        private int mInterval;
        private boolean mAccelerate;

        public OnSeekTouchListener(int interval, boolean accelerate) {
            mInterval = interval;
            mAccelerate = accelerate;
        }

        private void onViewPressed(View view) {
            LogTv.d(this, "onViewPressed");
            mControlsListener.onControlsPause();

            // Stops the timeline refresh and a pending label removal so they don't overwrite the
            // seek display while the button is held.
            mHandler.removeCallbacks(mSeekTimeDisappearRunnable);
            mHandler.removeCallbacks(mUpdateTimeline);
            mSeekTimeUpdateRunnable.setInterval(mInterval, mAccelerate);

            cancelHide();
            view.setPressed(true);
            // Marks the player as idle so the first step's seekToNow issues its seek at once
            // instead of queuing it.
            mSeekComplete = true;
            mSeekTimeUpdateRunnable.run();
        }

        private void onViewReleased(View view) {
            mHandler.removeCallbacks(mSeekTimeUpdateRunnable);
            view.setPressed(false);
            // Clearing the marker first means a seek that completes later no longer re-posts the
            // step runnable.
            mPendingSeek = PENDING_SEEK_NON;
            mSeekTimeUpdateRunnable.clear();
            updateSeekTextView(0);
            stopTrackingAndSeek(mTimeline);
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key auto-repeats are consumed without restarting the press, so holding the
                    // key gives one press and one release.
                    if (event.getRepeatCount() == 0) {
                        onViewPressed(view);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    onViewReleased(view);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onViewPressed(view);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                onViewReleased(view);
                return true;
            }
            return false;
        }
    }

    /**
     * Turns timeline targets into player seeks while limiting calls. mSeekTo is the latest target
     * and mLastSeekTo the one last sent; run either sends the target or queues it in mPendingSeek.
     */
    public final class SeekLivePreview implements Runnable {
        private boolean mFirstSeekComplete;
        private int mLastSeekTo;
        private int mSeekTo;

        protected SeekLivePreview() {}

        public void applySeek() {
            // Repeated targets are dropped; for example, two applySeek calls with 30000 send
            // onSeekTo only once.
            if (mSeekTo == mLastSeekTo) {
                return;
            }
            mControlsListener.onSeekTo(mSeekTo);
            mLastSeekTo = mSeekTo;
        }

        public int getSeekTo() {
            return mSeekTo;
        }

        public void reset(int seekTo) {
            mSeekTo = seekTo;
            // -1 never equals a target of zero or more, so the next applySeek sends any such
            // target.
            mLastSeekTo = -1;
        }

        @Override
        public void run() {
            LogTv.d(this, "SeekLivePreview, mSeekTo: ", mSeekTo / 1000,
                    " sec (mSeekComplete=" + mSeekComplete + ")");
            // The previous seek is done, so seek now; otherwise queue this target. onSeekComplete
            // issues the queued target.
            if (mSeekComplete) {
                mPendingSeek = PENDING_SEEK_NON;
                mNeedToSeek = false;
                mSeekComplete = false;
                mFirstSeekComplete = true;
                applySeek();
            } else {
                mPendingSeek = mSeekTo;
            }
        }

        public void seekTo(int seekTo) {
            mSeekTo = seekTo;
            // While the counter is zero the seek is debounced: the player pauses and only the last
            // target given within 100 ms is run. Otherwise, once a first seek has gone through,
            // each target is run at once; before that, the target is only stored.
            if (mProgressChangedCounter == 0) {
                mFirstSeekComplete = false;
                mControlsListener.onControlsPause();
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, SEEK_EXECUTE_DELAY);
            } else if (mFirstSeekComplete) {
                mHandler.removeCallbacks(this);
                run();
            }
        }

        public void seekToNow(int seekTo) {
            mSeekTo = seekTo;
            run();
        }

        public void setSeekTo(int seekTo) {
            mSeekTo = seekTo;
        }
    }

    /**
     * Moves the timeline to the player position every updateIntervalMs until it is removed from
     * the handler. The update is skipped while mPendingSeek holds anything but the NON marker, so
     * the bar keeps the user's target.
     */
    private final class UpdateTimeline implements Runnable {
        private int updateIntervalMs = TIMELINEUPDATE_TIMEOUT_MIN_MS;

        public UpdateTimeline() {}

        public UpdateTimeline(int updateIntervalMs) {
            this.updateIntervalMs = updateIntervalMs;
        }

        @Override
        public void run() {
            if (mPendingSeek == PENDING_SEEK_NON) {
                setTimelineProgress(mControlsListener.getCurrentPosition());
            }
            mHandler.postDelayed(this, updateIntervalMs);
        }
    }

    public static final String KEY_DURATION = "dur";
    public static final String KEY_IS_PAUSED = "isPause";
    public static final int MAX_SEEK_INTERVAL = 60000;
    public static final int MIN_SEEK_INTERVAL = 3000;
    /**
     * Sentinels for mPendingSeek. All are negative, so a value of 0 or more is a queued target in ms.
     */
    private static final int PENDING_SEEK_INTERVAL = -3;
    private static final int PENDING_SEEK_NON = -1;
    private static final int PENDING_SEEK_STOP = -2;

    public static final int SEEK_EXECUTE_DELAY = 100;
    public static final int SEEK_INTERVAL_LARGE = 20000;
    public static final int SEEK_INTERVAL_SMALL = 5000;
    public static final int SEEK_RELATIVE_TIME_DISAPPEAR_DELAY = 1500;

    private static final int TIMELINEUPDATE_TIMEOUT_MAX_MS = 950;
    private static final int TIMELINEUPDATE_TIMEOUT_MIN_MS = 200;

    /**
     * Media length in ms, which bounds seek-button targets and divides the drift check in
     * onSeekComplete.
     */
    protected int mDuration;

    protected TextView mElapsedTimeTextView;
    protected boolean mIsPaused;
    protected boolean mIsTracking = false;

    protected OnControlsListener mControlsListener;
    protected boolean mNeedToSeek = false;
    protected ToggleButton mPauseButton;
    protected int mPendingSeek = PENDING_SEEK_NON;
    /**
     * While this is zero, SeekLivePreview.seekTo debounces targets; it is reset to zero when
     * tracking starts and when it stops.
     */
    protected int mProgressChangedCounter = 0;
    protected boolean mSeekComplete;
    protected SeekLivePreview mSeekLivePreview;
    protected SeekTimeDisappearRunnable mSeekTimeDisappearRunnable;
    protected TextView mSeekTimeTextView;
    protected SeekTimeUpdateRunnable mSeekTimeUpdateRunnable;
    protected SeekBar mTimeline;
    /**
     * Pixel width of one timeline step, read in onAttach and used to size the timeline refresh
     * interval.
     */
    protected int mTimelineStep;
    protected TextView mTotalTimeTextView;
    protected UpdateTimeline mUpdateTimeline;

    public PlayerControlsBase() {
        mUpdateTimeline = new UpdateTimeline();
        mSeekTimeUpdateRunnable = new SeekTimeUpdateRunnable();
        mSeekTimeDisappearRunnable = new SeekTimeDisappearRunnable();
        mSeekLivePreview = new SeekLivePreview();
    }

    protected abstract void buildControls(View root);

    protected void buildVodControl(int resId, View root, int seekInterval, boolean accelerate) {
        View button = root.findViewById(resId);
        if (button == null) {
            return;
        }
        OnSeekTouchListener onSeekListener = new OnSeekTouchListener(seekInterval, accelerate);
        button.setOnTouchListener(onSeekListener);
        button.setOnKeyListener(onSeekListener);
    }

    /**
     * Whole seconds are passed to DateUtils.formatElapsedTime, so 65000 ms shows as 01:05 and any
     * fraction of a second is dropped.
     */
    protected String formatTime(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    private void handlePauseButton(boolean paused) {
        LogTv.d(this, "handlePauseButton, pause - ", paused);
        // A checked button means playing. When playing, the timeline refresh and the hide timer
        // restart; when paused, the hide is cancelled so the controls stay up.
        mPauseButton.setChecked(!paused);
        if (!paused) {
            startSeekCurrentPosition();
            scheduleHide(-1);
        } else {
            cancelHide();
        }
    }

    protected void hideControlsForLock(View root) {
        hideVodControl(R.id.fullscreen_buttons_pause, root);
        hideVodControl(R.id.fullscreen_buttons_fast_rewind, root);
        hideVodControl(R.id.fullscreen_buttons_rewind, root);
        hideVodControl(R.id.fullscreen_buttons_forward, root);
        hideVodControl(R.id.fullscreen_buttons_fast_forward, root);
    }

    protected void hideVodControl(int resId, View root) {
        View button = root.findViewById(resId);
        if (button == null) {
            return;
        }
        button.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTimelineStep = activity.getResources().getDimensionPixelOffset(R.dimen.vod_timeline_step);
        // Replaces the inherited mHandler with one bound to the calling thread's looper, before
        // onResume posts any runnable.
        mHandler = new Handler();
        mControlsListener = castParent(OnControlsListener.class);
    }

    @Override
    public void onClick(View view) {
        // A paused player is told to play and a playing one to pause; then the flag flips and the
        // button state follows it.
        if (mIsPaused) {
            mControlsListener.onControlsPlay();
        } else {
            mControlsListener.onControlsPause();
        }
        mIsPaused = !mIsPaused;
        handlePauseButton(mIsPaused);
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mUpdateTimeline);
        mHandler.removeCallbacks(mSeekTimeDisappearRunnable);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        handlePauseButton(mIsPaused);
    }

    public void onSeekComplete() {
        LogTv.d(this, "[seek] onSeekComplete, mPendingSeek = ", mPendingSeek);
        mSeekComplete = true;
        mHandler.removeCallbacks(mUpdateTimeline);
        mUpdateTimeline.run();
        // Each seek completion restarts the timeline refresh at once and then acts on
        // mPendingSeek. A queued target is sent now, STOP finishes a release that arrived
        // mid-seek, and INTERVAL re-posts the seek-button step after 10 ms.
        if (mPendingSeek >= 0) {
            mSeekLivePreview.seekToNow(mPendingSeek);
        } else if (mPendingSeek == PENDING_SEEK_STOP) {
            mPendingSeek = PENDING_SEEK_NON;
            int currentTime = mControlsListener.getCurrentPosition();
            int targetTime = mSeekLivePreview.mSeekTo;
            // Drift is measured in whole percent of the duration. For example, player at 100000,
            // target 140000 and duration 600000 gives 40000 * 100 / 600000 = 6, which is above 5,
            // so the target is applied again.
            int diffPercent = Math.abs(currentTime - targetTime) * 100 / mDuration;
            if (diffPercent > 5) {
                mNeedToSeek = true;
            }
            stopTrackingAndSeek(mTimeline);
        } else if (mPendingSeek == PENDING_SEEK_INTERVAL) {
            mHandler.postDelayed(mSeekTimeUpdateRunnable, 10);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTracking = true;
        mProgressChangedCounter = 0;
        // Both flags are set to true so the first preview seek goes out immediately and the stop
        // resumes play and applies the target.
        mNeedToSeek = true;
        mSeekComplete = true;
        // Starts from the bar's current progress, with no target sent yet.
        mSeekLivePreview.reset(seekBar.getProgress());
        LogTv.d(this, "[seek] onStartTrackingTouch " + mSeekLivePreview.mSeekTo);
        cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogTv.d(this, "[seek] onStopTrackingTouch");
        stopTrackingAndSeek(seekBar);
        mProgressChangedCounter = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTimeline = (SeekBar) view.findViewById(R.id.fullscreen_vod_timeline);
        mTimeline.setIndeterminate(false);

        mPauseButton = (ToggleButton) view.findViewById(R.id.fullscreen_buttons_pause);
        mElapsedTimeTextView = (TextView) view.findViewById(R.id.fullscreen_elapsed_time);
        mTotalTimeTextView = (TextView) view.findViewById(R.id.fullscreen_total_time);
        mSeekTimeTextView = (TextView) view.findViewById(R.id.fullscreen_seek_relative_time);
        buildControls(view);

        // While a lock is in effect, no listeners are attached and the transport controls are
        // hidden.
        TvSystemUiVisibilityController.OnUnlockListener unlockListener = castActivity(
                TvSystemUiVisibilityController.OnUnlockListener.class);
        if (unlockListener == null || !unlockListener.isLocked()) {
            view.setOnTouchListener(this);
            if (mControlsListener != null) {
                mPauseButton.setOnClickListener(this);
                mTimeline.setOnSeekBarChangeListener(this);
                mTimeline.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Leaving the bar ends keyboard tracking and clears the relative time
                        // label.
                        if (!hasFocus) {
                            mIsTracking = false;
                            updateSeekTextView(0);
                        }
                    }
                });
                mTimeline.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Left and right start a keyboard scrub and keep the controls visible;
                        // center or Enter ends it and seeks. Returning false in the other cases
                        // lets the SeekBar handle the arrows itself.
                        if (!mIsTracking && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                            mIsTracking = true;
                            cancelHide();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_ENTER) {

                            if (mIsTracking) {
                                stopTrackingAndSeek(mTimeline);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        } else {
            hideControlsForLock(view);
        }
        mPauseButton.requestFocus();
    }

    @Override
    protected void preventJumping(boolean doPrevent) {
        // INVISIBLE rather than GONE keeps the views' layout space while stopped.
        int visibility = doPrevent ? View.INVISIBLE : View.VISIBLE;
        mTimeline.setVisibility(visibility);
        mPauseButton.setVisibility(visibility);
    }

    protected abstract void updateSeekTextView(int seekInterval);

    protected void setElapsedTime(int currentTime) {
        String currentTimeStr = formatTime(currentTime);
        mElapsedTimeTextView.setText(currentTimeStr);
    }

    public abstract void setProgress(int currentProgress, int maxProgress,
            boolean displaySeekInterval);

    public abstract void setTimelineProgress(int currentProgress);

    /**
     * Picks the refresh interval from how much of the timeline one step of mTimelineStep pixels
     * covers, clamped to 200..950 ms. For example, width 1920 and step 20 give 96 steps; a max of
     * 48000 then gives 500 ms, while a max of 9600 gives 100, which is raised to 200.
     */
    private void startSeekCurrentPosition() {
        int timeout = TIMELINEUPDATE_TIMEOUT_MIN_MS;
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int forwardStep = screenWidth / mTimelineStep;
        int seekPerStep = mTimeline.getMax() / forwardStep;
        if (seekPerStep > TIMELINEUPDATE_TIMEOUT_MAX_MS) {
            timeout = TIMELINEUPDATE_TIMEOUT_MAX_MS;
        } else if (seekPerStep >= TIMELINEUPDATE_TIMEOUT_MIN_MS) {
            timeout = seekPerStep;
        }
        mUpdateTimeline.updateIntervalMs = timeout;
        mHandler.removeCallbacks(mUpdateTimeline);
        mHandler.post(mUpdateTimeline);
    }

    private void stopTrackingAndSeek(SeekBar seekBar) {
        LogTv.d(this, "stopTrackingAndSeek, mSeekComplete:", mSeekComplete ? 1 : 0, ", mNeedToSeek:", mNeedToSeek ? 1 : 0);
        // If the player is still busy with a seek and no final seek is needed, the stop is
        // deferred by marking STOP, and onSeekComplete calls back here. Otherwise play resumes,
        // the target is sent only if mNeedToSeek is set, and handlePauseButton restarts the
        // timeline and the hide timer.
        if (mNeedToSeek || mSeekComplete) {
            mHandler.removeCallbacks(mSeekLivePreview);
            mHandler.removeCallbacks(mUpdateTimeline);
            mIsTracking = false;
            mControlsListener.onControlsPlay();
            if (mNeedToSeek) {
                mSeekLivePreview.applySeek();
            }
            mIsPaused = false;
            handlePauseButton(mIsPaused);
            scheduleHide(-1);
        } else {
            mPendingSeek = PENDING_SEEK_STOP;
        }
    }

    /**
     * Parent contract for player state and commands; positions and seek targets are in ms.
     */
    public static interface OnControlsListener {
        int getCurrentBuffering();

        int getCurrentPosition();

        int getDuration();

        boolean isComplete();

        void onControlsPause();

        void onControlsPlay();

        void onSeekTo(int i);
    }
}
