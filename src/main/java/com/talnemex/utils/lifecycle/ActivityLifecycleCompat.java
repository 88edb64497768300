package com.talnemex.utils.lifecycle;

import android.app.Application;

/**
 * Registers activity lifecycle callbacks with the application. The platform dispatches them
 * itself; {@link ActivityLifecycleDispatcher} keeps the activities' own dispatch calls.
 */
public final class ActivityLifecycleCompat
{
    private ActivityLifecycleCompat()
    {
    }

    public static void registerActivityLifecycleCallbacks(final Application application, final Application.ActivityLifecycleCallbacks callbacks)
    {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
