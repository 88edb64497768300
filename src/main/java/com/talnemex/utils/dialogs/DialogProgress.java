/*
 * Full-screen, non-cancelable loading indicator that closes itself when a deadline passes. The
 * deadline is kept as an absolute uptime and saved across recreation. onResume schedules the
 * dismissal for that time and onPause removes it, so no dismiss runs while the fragment is paused,
 * but the deadline itself never moves.
 */
package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.talnemex.baselib.R;

public class DialogProgress extends BaseDialog {
    private static final String KEY_FINISH_TIME = "finishTime";

    public static final String TIMEOUT_MS = "timeout";

    private static final int DEFAULT_TIMEOUT_MS = 15000; // 15 sec.

    public static final DialogProgress newInstance() {
        Bundle args = new Bundle();
        args.putInt(TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
        return newInstance(args);
    }
    
    public static final DialogProgress newInstance(final int timeoutMs) {
        Bundle args = new Bundle();
        args.putInt(TIMEOUT_MS, timeoutMs);
        return newInstance(args);
    }

    /**
     * Absolute SystemClock.uptimeMillis deadline, the same time base that Handler.postAtTime
     * expects.
     */
    private long mFinishTime;
    /**
     * True until the first onResume; any later resume dismisses the dialog straight away.
     */
    private boolean mFirstResume;
    private Handler mHandler;
    
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
	
    public static final DialogProgress newInstance(Bundle args){
        DialogProgress res = new DialogProgress();
        res.setArguments(args);
        res.setCancelable(false); // touch outside doesn't work
        return res;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TvTheme);
        if (savedInstanceState != null) {
            // On recreation the saved deadline is reused; if it is missing, a fresh default
            // timeout starts from now.
            mFinishTime = savedInstanceState.getLong(KEY_FINISH_TIME,
                    SystemClock.uptimeMillis() + DEFAULT_TIMEOUT_MS);
        } else {
            int timeout = DEFAULT_TIMEOUT_MS;
            final Bundle args = getArguments();
            if (args != null) {
                timeout = args.getInt(TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
            }
            // Example: a 15000 ms timeout at uptime 100000 gives a deadline of 115000.
            mFinishTime = SystemClock.uptimeMillis() + timeout;
        }
        mFirstResume = true;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity act = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        final LayoutInflater inflater = act.getLayoutInflater();
        final View v = inflater.inflate(R.layout.loading_dialog, null);

        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onPause() {
        // Removing the callback stops a dismiss from running while the fragment is paused;
        // onResume posts it again.
        mHandler.removeCallbacks(mHide);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirstResume) {
            mFirstResume = false;
        } else {
            mHandler.post(mHide);
        }
        // A deadline that already passed, for example during a long pause, closes the dialog at
        // once instead of scheduling it in the past.
        if (mFinishTime <= SystemClock.uptimeMillis()) {
            mHandler.post(mHide);
        } else {
            mHandler.postAtTime(mHide, mFinishTime);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_FINISH_TIME, mFinishTime);
    }

}
