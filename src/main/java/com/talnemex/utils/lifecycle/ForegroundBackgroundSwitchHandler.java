/*
 * Tracks whether the app is in the foreground by counting activities that are resumed and not yet
 * paused. When the count falls to zero, a runnable delayed by 1501 ms marks the app as
 * backgrounded. A resume within 1500 ms of that pause cancels the runnable, so quick switches
 * between activities report no background. Each state change is broadcast locally as STATE_CHANGED
 * with a boolean FOREGROUND extra, and registered callbacks are notified of background entries and
 * of foreground entries that follow one.
 */
package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundBackgroundSwitchHandler extends AbstractActivityLifecycleCallbacks {
	public static final String STATE_CHANGED = "ForegroundBackgroundState";
	public static final String FOREGROUND = "Foreground";
	private static final String TAG = "ForegroundBackgroundSwitchNotifier";
	private static final int MIN_TIME_TO_RESTART_MANUALLY = 1500;
	private int mLaunchedActivityCount = 0;


    public abstract static class AbstractCallback implements Callback {

        @Override
        public void onForeground(Activity activity) {

        }

        @Override
        public void onBackground() {

        }
    }


    public interface Callback {
        void onForeground(Activity activity);

        void onBackground();
    }

	private static ForegroundBackgroundSwitchHandler sInstance;

    /**
     * Starts true, so the first resumed activity is reported as a switch to foreground.
     */
    private volatile boolean mInBackground = true;

    /**
     * Holds the time of the last pause that brought the count to zero. Its starting value of -1
     * means the first resume never counts as a quick return.
     */
    private long stoppedTime = -1;

    /**
     * Copy-on-write, so callbacks can add or remove themselves while being notified.
     */
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();

    private Runnable mBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            setBackgroundState();
            onBackground();
        }
    };

    private Handler mHandler;

    private ForegroundBackgroundSwitchHandler() {
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call needs a thread that has one; posted and delayed runnables run there.
        mHandler = new Handler();
    }

	public static ForegroundBackgroundSwitchHandler getInstance() {
		if (sInstance == null) {
			sInstance = new ForegroundBackgroundSwitchHandler();
		}
		return sInstance;
	}

    private void onBackground() {
        for (Callback callback : mCallbacks) {
            callback.onBackground();
        }
    }

    private void onForeground(Activity activity) {
        for (Callback callback : mCallbacks) {
            callback.onForeground(activity);
        }
    }
	
	private void sendIntent(boolean isForeground) {
		final Intent intent = new Intent(STATE_CHANGED);
		intent.putExtra(FOREGROUND, isForeground);
		TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
	}

    private void setBackgroundState() {
        if (!mInBackground) {
            LogTv.d(TAG,"onBackground ");
            mInBackground = true;
            sendIntent(false);
        }
    }

    private void setForegroundState() {
        if (mInBackground) {
            LogTv.d(TAG,"onForeground ");
            mInBackground = false;
            sendIntent(true);
        }
    }

    public void addCallback(@NonNull Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * The current state is delivered later through the handler, after registration, so the
     * callback gets this one call in addition to any transition calls.
     */
    public void addWithCallbackCall(@NonNull final Callback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isInBackground()) {
                    callback.onBackground();
                } else {
                    callback.onForeground(LastStartedActivityLink.getActivity());
                }
            }
        });
        addCallback(callback);
    }

	public int getLaunchedActivityCount() {
		return mLaunchedActivityCount;
	}

    public boolean isInBackground() {
        return mInBackground;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mLaunchedActivityCount--;

		LogTv.d(TAG,"Activity onPaused " + activity.getClass() + " " + mLaunchedActivityCount);
        // Example: a pause at t=0 schedules the runnable for t=1501. A resume at t=1000 cancels
        // it, while a resume at t=2000 finds the app already backgrounded and notifies the
        // callbacks.
        if (mLaunchedActivityCount <= 0) {
            stoppedTime = System.currentTimeMillis();
            mHandler.postDelayed(mBackgroundRunnable, MIN_TIME_TO_RESTART_MANUALLY + 1);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
		mLaunchedActivityCount++;
		LogTv.d(TAG,"Activity onResumed ", activity.getClass(), " ", mLaunchedActivityCount);

		final boolean isManuallyApplicationRestart =
                System.currentTimeMillis() - stoppedTime <= MIN_TIME_TO_RESTART_MANUALLY;

        if (mInBackground && !isManuallyApplicationRestart) {
            setForegroundState();
            onForeground(activity);
        } else if(isManuallyApplicationRestart){
            //If user launched application before the timer to send broadcast, stop the timer
            mHandler.removeCallbacks(mBackgroundRunnable);
            // A quick return only cancels the pending switch, and no onForeground callbacks run.
            // setForegroundState normally does nothing here, because the state never turned to
            // background.
            setForegroundState();
        }
    }

    public void removeCallback(@NonNull Callback callback) {
        mCallbacks.remove(callback);
    }
}
