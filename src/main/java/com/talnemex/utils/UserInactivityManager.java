/*
 * Tracks how long the user has been idle, on the main thread. Each resetTimer call cancels and
 * reposts one runnable delayed by INACTIVITY_RESET_PERIOD and records the current time. If the
 * runnable fires, the callback's onUserInactive runs and the recorded time is cleared. The
 * constructor registers with ForegroundBackgroundSwitchHandler: going to background cancels the
 * pending runnable, and returning to foreground compares the time since the last reset with the
 * period and reports onInactivityDetectedOnForeground when it has been exceeded.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

import java.util.concurrent.TimeUnit;

public class UserInactivityManager
        implements ForegroundBackgroundSwitchHandler.Callback {

    /**
     * Read once at class load from an integer resource in minutes, so ApplicationBase must already
     * exist; for example a resource value of 5 gives 300000 ms.
     */
    public final static long INACTIVITY_RESET_PERIOD =
            TimeUnit.MINUTES.toMillis(ApplicationBase.getInstance()
                    .getResources()
                    .getInteger(R.integer.inactivity_period_min));

    public interface InactivityCallback {

        void onUserInactive();

        void onInactivityDetectedOnForeground();
    }


    private static UserInactivityManager instance;

    private final Handler mHandler;
    private InactivityCallback mInactivityCallback;

    private long mLastActivityTime;

    private final Runnable mInactivityRunnable = new Runnable() {
        @Override
        public void run() {

            if (mInactivityCallback != null) {
                mInactivityCallback.onUserInactive();
            }

            // Zero marks that the timeout has already been reported, so a later onForeground does
            // not report it a second time.
            mLastActivityTime = 0;
        }
    };

    public static UserInactivityManager getInstance() {
        if (instance == null) {
            instance = new UserInactivityManager();
        }
        return instance;
    }

    public UserInactivityManager() {
        mHandler = new Handler(Looper.getMainLooper());
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(this);
    }

    @Override
    public void onBackground() {
        mHandler.removeCallbacks(mInactivityRunnable);
    }

    @Override
    public void onForeground(Activity activity) {
        // A time of zero means resetTimer was never called or the timer already fired; in either
        // case nothing is reported.
        if (mInactivityCallback != null && mLastActivityTime != 0) {
            if (System.currentTimeMillis() - mLastActivityTime > INACTIVITY_RESET_PERIOD) {
                mInactivityCallback.onInactivityDetectedOnForeground();
            }
        }
    }

    public void resetTimer() {
        // Removing first keeps at most one pending runnable, so the timeout always counts from the
        // latest reset.
        mHandler.removeCallbacks(mInactivityRunnable);
        mHandler.postDelayed(mInactivityRunnable, INACTIVITY_RESET_PERIOD);
        mLastActivityTime = System.currentTimeMillis();
    }

    public void setCallback(InactivityCallback callback) {
        mInactivityCallback = callback;
    }

    public void shutdownTimer() {
        mHandler.removeCallbacks(mInactivityRunnable);
    }
}
