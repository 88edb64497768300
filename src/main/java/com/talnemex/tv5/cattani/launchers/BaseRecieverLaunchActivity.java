/*
 * Base for broadcast receivers that start an activity from the received intent, using the last
 * started activity from LastActivityFoundCallback as the launching context. A launch goes ahead
 * only when the intent's request time is later than that activity's creation time, or when its
 * force-launch extra is true. Subclasses pass either a class or a type name that TvApplication
 * resolves.
 */
package com.talnemex.tv5.cattani.launchers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.LogTv;

public abstract class BaseRecieverLaunchActivity extends BroadcastReceiver {

	/**
	 * An intent without a request time therefore passes the time check against any smaller
	 * creation time.
	 */
	private static final long DEFAULT_TIME = Long.MAX_VALUE;
	private static final String INTENT_KEY_TASK_REQUEST_TIME = "creTime";
	private static final String INTENT_KEY_FORCE_LAUNCH = "forceLaunch";
	protected final LastActivityFoundCallback mLast;
	private final TvApplication mApp;

	public BaseRecieverLaunchActivity(LastActivityFoundCallback lastActivity) {
		mLast = lastActivity;
		mApp = TvApplication.getInstance();
	}

	protected void launchActivity(Class<? extends Activity> clss, Intent data) {
		long requestTime = data.getLongExtra(INTENT_KEY_TASK_REQUEST_TIME, DEFAULT_TIME);
		Boolean forceLaunch = data.getBooleanExtra(INTENT_KEY_FORCE_LAUNCH, false);
		long lastActivityCreatedTime = mLast.getLastActivityCreatedTime();
		Activity activity = mLast.getLastStartedActivity();
		// For example, a request time of 1000 against a last creation time of 1500 gives false, so
		// the launch is skipped unless forced.
		boolean activityCanBeCreated = requestTime > lastActivityCreatedTime;
		LogTv.d(this, "try activity launch. Class - ",  clss.getCanonicalName(), ". Good to launch - ", activityCanBeCreated, " request time - ", requestTime, ". Last activity time - ", lastActivityCreatedTime, ". Lase activity- ", (activity != null ? activity.getClass().getCanonicalName() : "null"));
		if(activityCanBeCreated || forceLaunch) {
			try {
				data.setClass(activity, clss);
				startActivity(activity, data);
			} catch (Throwable th) {
				LogTv.e(this, th);
			}
		}
	}

	protected void startActivity(Activity previousActibity, Intent data) {
		// setFlags replaces any flags already on the intent with NEW_TASK alone.
		data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		previousActibity.startActivity(data);
	}

	protected void launchActivity(String activityType, Intent intent) {
		// An unknown type resolves to null, and then nothing is launched.
		if(mApp.getActivityClass(activityType) != null) {
			launchActivity(mApp.getActivityClass(activityType), intent);
		}
	}
}
