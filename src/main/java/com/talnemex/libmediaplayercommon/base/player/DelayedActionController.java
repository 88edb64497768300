package com.talnemex.libmediaplayercommon.base.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Runs posted tasks on the main thread, at most one per interval: a task runs after the delay,
 * but not sooner than the interval after the previous one ran. A task posted while another is
 * still waiting replaces it, so a burst of posts runs only the last.
 */
public class DelayedActionController
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final long mDelayMs;
	private final long mIntervalMs;
	private long mLastRunMs = -1;
	private Runnable mPending;

	/**
	 * @param delay    how long a task waits at least
	 * @param interval the shortest time between two tasks
	 * @param unit     unit of both
	 */
	public DelayedActionController(long delay, long interval, TimeUnit unit)
	{
		mDelayMs = unit.toMillis(delay);
		mIntervalMs = unit.toMillis(interval);
	}

	public synchronized void postTask(final Runnable task)
	{
		if (mPending != null)
			mHandler.removeCallbacks(mPending);

		final Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (DelayedActionController.this)
				{
					if (mPending != this)
						return;
					mPending = null;
					mLastRunMs = SystemClock.uptimeMillis();
				}
				task.run();
			}
		};
		mPending = runner;

		long wait = mDelayMs;
		if (mLastRunMs >= 0)
			wait = Math.max(wait, mLastRunMs + mIntervalMs - SystemClock.uptimeMillis());
		mHandler.postDelayed(runner, Math.max(0, wait));
	}

	public synchronized void clearTasks()
	{
		if (mPending != null)
		{
			mHandler.removeCallbacks(mPending);
			mPending = null;
		}
	}

	public synchronized boolean hasTasks()
	{
		return mPending != null;
	}
}
