/*
 * Player controls for time-shifted live playback, where a position is the number of milliseconds
 * behind live. The timeline is drawn reversed: its value is duration minus that offset, so its
 * right end is live. The elapsed label shows live near the edge, or else the wall-clock time of
 * the moment being played. newInstance stores the window length and pause state in arguments, and
 * onViewCreated reads them back and draws the starting position from the controls listener.
 */
package com.talnemex.tv5.cattani.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.fragment.player.fragments.PlayerControlsBase
import com.talnemex.utils.LogTv
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

class TimeShiftControls : PlayerControlsBase() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        // Defaults to 0 when the argument is absent.
        mDuration = args.getInt("dur")
        mIsPaused = args.getBoolean("isPause", false)
        // Without a listener the starting position is 0, which shows as live.
        val progress = if (mControlsListener != null) mControlsListener!!.currentPosition else 0
        setProgress(progress, mDuration, mIsPaused)
    }

    override fun updateSeekTextView(relativeSeekTime: Int) {
        //do nothing
    }

    override fun buildControls(view: View) {
        buildVodControl(R.id.fullscreen_buttons_fast_rewind, view, 20000, true)
        buildVodControl(R.id.fullscreen_buttons_rewind, view, 6000, false)
        buildVodControl(R.id.fullscreen_buttons_forward, view, -5000, false)
        buildVodControl(R.id.fullscreen_buttons_fast_forward, view, -20000, true)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser && mIsTracking) {
            setElapsedTime(mDuration - progress)
            // Seeks the preview only when the dragged offset differs from the preview's seekTo
            // value by more than 3000 ms. For example, a drag to 100000 ms behind live does
            // nothing while the preview is at 98000.
            if (abs(mDuration - progress - mSeekLivePreview.seekTo) > 3000) {
                LogTv.d(this, "onProgressChanged, progress:", progress)
                mSeekLivePreview.seekTo(mDuration - progress)
                mProgressChangedCounter++
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fullscreen_vod_controls, container, false)
    }

    override fun setElapsedTime(progress: Int) {
        // For example, 20000 ms behind shows the live string and 45000 ms shows the clock time
        // from 45 seconds ago; while paused, the label is left unchanged.
        if (progress < LIVE_THRESHOLD) {
            mElapsedTimeTextView.text = context?.getString(R.string.live) ?: ""
        } else if (!mIsPaused) {
            mElapsedTimeTextView.text = TIME_FORMAT_WITH_SECONDS.format(System.currentTimeMillis() - progress)
        }
    }

    override fun setProgress(progress: Int, duration: Int, paused: Boolean) {
        LogTv.d(this, "setProgress: progress = $progress duration = $duration paused = $paused")
        // abs turns a negative duration positive; the maximum is set before setTimelineProgress so
        // that the new values fit the new range.
        mDuration = abs(duration)
        mTimeline.max = mDuration
        mIsPaused = paused
        setTimelineProgress(progress)
        mPauseButton?.isChecked = !paused
    }

    override fun setTimelineProgress(progress: Int) {
        // Negative offsets are ignored and the bar stays as it was.
        if (progress < 0) {
            return
        }
        // While the user drags, the bar follows the drag and updates from playback are dropped.
        if (!mIsTracking) {
            setElapsedTime(progress)
            val timeLineProgress = mDuration - progress
            mTimeline.progress = timeLineProgress
            if (mDuration > 0) {
                val secondaryProgress = timeLineProgress + mControlsListener.currentBuffering
                // After setProgress, mTimeline.max equals mDuration, so the scale factor is 1 and
                // the buffered mark sits currentBuffering ms right of the played position. For
                // example, a duration of 600000, an offset of 60000 and buffering of 10000 give
                // 540000 and 550000.
                mTimeline.secondaryProgress = (secondaryProgress * mTimeline.max / mDuration).toInt()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val LIVE_THRESHOLD = 30 * 1000 // 30 seconds
        /**
         * Formats with US digits in the device's default time zone.
         */
        private val TIME_FORMAT_WITH_SECONDS = SimpleDateFormat("HH:mm:ss", Locale.US)

        @JvmStatic
        fun newInstance(duration: Int, isPaused: Boolean): TimeShiftControls {
            val args = Bundle()
            args.putInt("dur", duration)
            args.putBoolean("isPause", isPaused)
            val fragment = TimeShiftControls()
            fragment.arguments = args
            return fragment
        }
    }
}
