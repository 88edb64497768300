package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;

import java.lang.ref.WeakReference;

/**
 * Weak link to the activity started or resumed last (or, when none is linked, the one being created:
 * a link's start activity on a cold start). Registered once by the application; the link is cleared
 * when that activity is destroyed.
 */
public final class LastStartedActivityLink extends AbstractActivityLifecycleCallbacks
{
    private static final LastStartedActivityLink INSTANCE = new LastStartedActivityLink();

    private static volatile WeakReference<Activity> sActivity = new WeakReference<>(null);

    private LastStartedActivityLink()
    {
    }

    public static void register(final Application application)
    {
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(application, INSTANCE);
    }

    /**
     * The activity started last, or null when none is alive.
     */
    public static Activity getActivity()
    {
        return sActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if (sActivity.get() == null)
        {
            sActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        sActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        sActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (sActivity.get() == activity)
        {
            sActivity = new WeakReference<>(null);
        }
    }
}
