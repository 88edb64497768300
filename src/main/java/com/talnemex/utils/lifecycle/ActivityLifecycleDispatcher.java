package com.talnemex.utils.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Lifecycle dispatch calls the activities make for platforms without application-level lifecycle
 * callbacks. Every platform this app runs on dispatches them itself (API 14+), so these calls pass
 * nothing on; dispatching here again would report each event twice.
 */
public final class ActivityLifecycleDispatcher
{
    private ActivityLifecycleDispatcher()
    {
    }

    public static void dispatchActivityCreatedCompat(final Activity activity, final Bundle savedInstanceState)
    {
    }

    public static void dispatchActivityStartedCompat(final Activity activity)
    {
    }

    public static void dispatchActivityResumedCompat(final Activity activity)
    {
    }

    public static void dispatchActivityPausedCompat(final Activity activity)
    {
    }

    public static void dispatchActivityStoppedCompat(final Activity activity)
    {
    }

    public static void dispatchActivitySaveInstanceStateCompat(final Activity activity, final Bundle outState)
    {
    }

    public static void dispatchActivityDestroyedCompat(final Activity activity)
    {
    }
}
