/*
 * Provides a full-screen touch layer that asks the parent to hide the system UI, either after an
 * idle timeout or at once on a qualifying touch. Timed hides go through one Runnable posted on the
 * inherited mHandler, so scheduleHide replaces a pending hide and cancelHide drops it. The timer
 * runs only between onResume and onPause, which mIsActive tracks. onStop and onStart call the
 * preventJumping hook, which does nothing here and lets subclasses hide views while stopped.
 */
package com.talnemex.tv5.fragment.player.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

public class BaseHidablePlayerControl extends BaseLibUiFragment implements View.OnTouchListener {
    /**
     * Argument key for the idle delay in milliseconds. A negative value turns off the
     * timeout-based hide, because scheduleHide skips posting when mHideTimeout is below zero.
     */
    public static final String KEY_HIDE_TIMEOUT = "hideTime";
    private static final int DEFAULT_HIDE_TIMEOUT_MS = 10 * 1000;

    private TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener mUiListener;
    private boolean mIsActive;
    private int mHideTimeout;

    /**
     * Set at the first onStop, so onStart undoes preventJumping only after a stop and not on the
     * very first start.
     */
    private boolean mWasJumpPrevented = false;

    public static BaseHidablePlayerControl newInstance() {
        return new BaseHidablePlayerControl();
    }

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hideUserUi();
        }
    };

    protected void cancelHide() {
        mHandler.removeCallbacks(mHide);
    }

    protected void hideUserUi() {
        LogTv.d(this, "hide from control.");
        // With no listener from the parent, hiding does nothing.
        if (mUiListener != null) {
            mUiListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogTv.d(this, "on attach");
        mUiListener = castParent(TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The default is set first so it still holds when there are no arguments or reading them
        // throws.
        mHideTimeout = DEFAULT_HIDE_TIMEOUT_MS;
        if (args != null) {
            try {
                mHideTimeout = args.getInt(KEY_HIDE_TIMEOUT, DEFAULT_HIDE_TIMEOUT_MS);
            } catch (Exception e) {
                LogTv.e(this, e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain empty View serves as the touch target; subclasses inflate real layouts instead.
        View view = new View(inflater.getContext());
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onPause() {
        mIsActive = false;
        LogTv.d(this, "on pause");
        // Drops a pending hide so it cannot fire while paused; mIsActive being false also blocks
        // new ones from being posted.
        mHandler.removeCallbacks(mHide);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogTv.d(this, "on resume");
        mIsActive = true;
        // -1 selects the configured timeout, which is 10000 ms when no argument was given.
        scheduleHide(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mWasJumpPrevented) {
            preventJumping(false);
        }
    }

    @Override
    public void onStop() {
        preventJumping(true);
        mWasJumpPrevented = true;
        super.onStop();
    }

    protected void preventJumping(boolean doPrevent) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = Util.getActionMasked(event);
        LogTv.d(this, "on touch. action - ", action);
        // Only a down event whose edge flags equal -1 hides at once and consumes the event. Every
        // other event restarts the idle timer and is left unconsumed for the view.
        if (action == MotionEvent.ACTION_DOWN && event.getEdgeFlags() == -1) {
            LogTv.d(this, "touch caught. ");
            scheduleHide(0);
            return true;
        } else {
            scheduleHide(-1);
            return false;
        }
    }

    /**
     * A delay above zero hides after that many ms, zero hides on the next handler turn, and below
     * zero waits mHideTimeout. Any earlier pending hide is removed first, so the latest call
     * decides when the hide fires; calls while inactive are ignored.
     */
    protected void scheduleHide(int delay) {
        LogTv.d(this, "schedule hide - ", delay, ". isActive - ", mIsActive, " parent - ", hashCode());
        if (!mIsActive) {
            return;
        }
        mHandler.removeCallbacks(mHide);
        if (delay > 0) {
            mHandler.postDelayed(mHide, delay);
        } else if (delay < 0) {
            if (mHideTimeout >= 0)
                mHandler.postDelayed(mHide, mHideTimeout);
        } else {
            mHandler.post(mHide);
        }
    }
}
