/*
 * Application base that keeps a static reference to itself, set in the constructor and again in
 * onCreate, so getInstance and getTypedInstance work for code without a Context. onCreate sets the
 * parcel class loader, creates a one-thread scheduled executor, installs environment info for
 * logging and registers two activity lifecycle callbacks. It ends by loading a stored header value
 * into HttpTaskBase and creating a new CachingHeaders instance.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.os.Bundle;

import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.libdeviceutils.UserAgent;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.http.tasks.HttpTaskBase;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;
import com.talnemex.utils.log.EnvironmentInfoProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ApplicationBase extends com.talnemex.libapplication.ApplicationBase
{
    public static final String TAG = ApplicationBase.class.getCanonicalName();

    private final LastActivityFoundCallback mLastActivity = new LastActivityFoundCallback();

    protected static ApplicationBase theApp;

    protected ScheduledExecutorService m_executorService;

    public static ApplicationBase getInstance()
    {
        return theApp;
    }

    /**
     * The cast is unchecked, so asking for the wrong subtype fails with a ClassCastException only
     * where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends com.talnemex.libapplication.ApplicationBase> T getTypedInstance()
    {
        return (T) theApp;
    }

    /**
     * Returns null until onCreate has created the executor.
     */
    public ScheduledExecutorService getExecutor()
    {
        return m_executorService;
    }

    public ApplicationBase()
    {
        super();
        theApp = this;
    }

    public UserAgent getUserAgent()
    {
        return UserAgent.getInstance(this);
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    public void onCreate()
    {
        super.onCreate();
        // We need to replace default class loader so we can create Parcelable objects with custom classes
        ParcelUtil.setClassLoader(getClassLoader());

        // A pool of one thread, so scheduled tasks run one after another.
        m_executorService = Executors.newScheduledThreadPool(1);

        LogTv.setEnvironmentInfoProvider(new EnvironmentInfoProvider());

        theApp = this;

        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this, mLastActivity);
        // Each newly created activity sets the parcel class loader to that activity's loader.
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this, new AbstractActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                ParcelUtil.setClassLoader(activity.getClassLoader());
            }
        });

        // Copies the stored "X-User-VID" string into a static field of HttpTaskBase.
        HttpTaskBase.sVipHeader = PreferenceUtil.getString("X-User-VID");
        CachingHeaders.createNewInstance();
    }

}
