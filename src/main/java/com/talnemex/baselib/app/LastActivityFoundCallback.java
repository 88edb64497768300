/*
 * Lifecycle callback that stores the wall-clock time of the latest create, start or resume event
 * from any activity. ApplicationBase registers one instance in onCreate. The activity queries all
 * read LastStartedActivityLink rather than state kept here.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

/**
 * Remembers the time of the last activity create/start/resume event
 * and gives access to the last started activity.
 */
@Deprecated
public class LastActivityFoundCallback extends AbstractActivityLifecycleCallbacks
{
    /**
     * Stays -1 until the first lifecycle event.
     */
    private long mLastActivityCreateTime = -1;

    public long getLastActivityCreatedTime()
    {
        return mLastActivityCreateTime;
    }

    public Activity getLastStartedActivity()
    {
        return LastStartedActivityLink.getActivity();
    }

    /**
     * Returns an empty Intent instead of null when there is no activity.
     */
    public Intent getLastStartedActivityIntent()
    {
        Activity o = LastStartedActivityLink.getActivity();
        return o == null ? new Intent() : o.getIntent();
    }

    public boolean hasActivity()
    {
        return LastStartedActivityLink.getActivity() != null;
    }

    public boolean isEmpty()
    {
        return LastStartedActivityLink.getActivity() == null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        mLastActivityCreateTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        mLastActivityCreateTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        mLastActivityCreateTime = System.currentTimeMillis();
    }

    /**
     * Returns null both when there is no activity and when it is not of the requested type, and
     * logs only the second case.
     */
    public <T extends Activity> T getLastStartedActivity(Class<T> activityType)
    {
        Activity a = getLastStartedActivity();
        if (a == null)
            return null;
        else
        {
            if (!activityType.isInstance(a))
            {
                LogTv.d(this, " Should implement ", activityType.getCanonicalName());
                return null;
            }
            else
            {
                return activityType.cast(a);
            }
        }
    }
}
