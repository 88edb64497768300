/*
 * Receives broadcasts that carry a title, a message and a force flag, and shows them as an
 * AppCompat alert dialog over the last started activity. onReceive posts the work to the main
 * looper. There, showMessage checks that the activity is alive and AppCompat-themed, drops
 * duplicates, replaces a dialog whose text differs, and records what it showed. While its dialog
 * is up, the receiver is registered for activity lifecycle callbacks, so a destroyed activity
 * dismisses the dialog; dismissing the dialog unregisters the receiver again.
 */
package com.talnemex.tv5.app.recievers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.lang.ref.WeakReference;

public class AlertNotificationReceiver extends BaseReceiverTv5 implements Application.ActivityLifecycleCallbacks
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The dialog is held weakly so the receiver does not keep the dialog, and with it the
     * activity, alive.
     */
    private WeakReference<AlertDialog> mAlert = new WeakReference<>(null);
    /**
     * This is reset to 0 when an activity is destroyed, so the next identical message is not
     * throttled.
     */
    private long mLastShowedTime = 0L;
    private CharSequence mLastShownTitle;
    private CharSequence mLastShownMessage;

    private boolean equalsLast(String title, String message)
    {
        return TextUtils.equals(title, mLastShownTitle) && TextUtils.equals(message, mLastShownMessage);
    }

    /**
     * Returns true when more than 10 seconds have passed since the last show, or when forceShow is
     * set. Example: after a show at 0 ms, the same unforced message at 5000 ms is suppressed, but
     * at 10001 ms it shows.
     */
    private boolean needToShowSameMessage(boolean forceShow)
    {
        final long minNotificationValue = 10 * 1000;
        boolean timeForNextNotification = System.currentTimeMillis() - mLastShowedTime > minNotificationValue;
        return timeForNextNotification || forceShow;
    }

    private static final long MINIMUM_REPEAT_INTERVAL_MS = 10 * 1000;

    private void showMessage(final String title,final String message, final boolean forceShow)
    {
        AlertDialog currentAlert = mAlert.get();
        Activity activity = LastStartedActivityLink.getActivity();

        // Returns silently when there is no live activity. isDestroyed needs API 17, so older
        // versions check only isFinishing.
        if (activity == null || activity.isFinishing() || (ApiHelper.api(17) && activity.isDestroyed()))
        {
            return;
        }

        // AppCompat dialogs need an AppCompat theme on the host activity
        TypedArray a = activity.obtainStyledAttributes(R.styleable.AppCompatTheme);
        // An activity whose theme lacks windowActionBar is treated as unable to host an AppCompat
        // dialog, and nothing is shown.
        boolean isCompatActivity = a.hasValue(R.styleable.AppCompatTheme_windowActionBar);
        a.recycle();

        if (!isCompatActivity)
        {
            return;
        }

        // While a dialog is still showing, an identical title and message are dropped, and a
        // different one replaces the dialog.
        if (currentAlert != null && currentAlert.isShowing())
        {
            if (equalsLast(title, message))
            {
                return;
            }
            try
            {
                // The receiver is unregistered before the dismiss and registered again below, once
                // the new dialog is shown. An IllegalArgumentException is only logged, and the new
                // dialog is still shown.
                TvApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
                currentAlert.dismiss();
                mAlert.clear();
            }
            catch (IllegalArgumentException e)
            {
                LogTv.e(this, e);
            }
        }
        else if (equalsLast(title, message) && !needToShowSameMessage(forceShow))
        {
            return;
        }


        AlertDialog newDialog = new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        TvApplication.getInstance().unregisterActivityLifecycleCallbacks(AlertNotificationReceiver.this);
                        mAlert.clear();
                    }
                })
                .show();
        // The timestamp and the last title and message are recorded only when a dialog has
        // actually been shown.
        mLastShowedTime = System.currentTimeMillis();
        mAlert = new WeakReference<>(newDialog);

        // Unregistering first keeps the receiver from being registered twice.
        TvApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
        TvApplication.getInstance().registerActivityLifecycleCallbacks(this);
        mLastShownTitle = title;
        mLastShownMessage = message;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        TvApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
        if (mAlert.get() != null)
        {
            mAlert.get().dismiss();
            mLastShowedTime = 0L;
            mAlert.clear();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Nothing is shown when both the title and the message are null or empty. The extras are
        // read here and then posted, because the handler runs the dialog work on the main thread.
        final String message = intent.getStringExtra("message");
        final String title = intent.getStringExtra("title");
        final boolean force = intent.getBooleanExtra("force", false);

        if (!TextUtils.isEmpty(message) || !TextUtils.isEmpty(title))
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showMessage(title, message, force);
                }
            });
        }
    }
}
