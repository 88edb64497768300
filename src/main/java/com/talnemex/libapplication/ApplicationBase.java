package com.talnemex.libapplication;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvDefaultLocalBroadcastManager;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the application: keeps the instance, installs the local broadcast bus, tracks the last
 * started activity and the foreground/background switches, and runs the
 * libraries' {@code LibraryInit} receivers, which the manifest lists with the action
 * {@link #ACTION_LIBRARY_INIT} (higher intent-filter priority first).
 */
public class ApplicationBase extends Application
{
    public static final String ACTION_LIBRARY_INIT = "com.talnemex.libapplication.LIBRARY_INIT";

    private static ApplicationBase sInstance;

    public ApplicationBase()
    {
        sInstance = this;
    }

    public static ApplicationBase getInstance()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        initLocalBroadcastManager();
        LastStartedActivityLink.register(this);
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this, ForegroundBackgroundSwitchHandler.getInstance());
        initLibraries();
    }

    /**
     * Installs the global {@link TvLocalBroadcastManager}; override to use another implementation.
     */
    protected void initLocalBroadcastManager()
    {
        TvLocalBroadcastManager.init(TvDefaultLocalBroadcastManager.getInstance(this));
    }

    private void initLibraries()
    {
        final Intent intent = new Intent(ACTION_LIBRARY_INIT).setPackage(getPackageName());
        final List<ResolveInfo> receivers = new ArrayList<>(getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER));
        Collections.sort(receivers, (a, b) -> Integer.compare(b.priority, a.priority));
        for (ResolveInfo info : receivers)
        {
            try
            {
                final BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
                receiver.onReceive(this, intent);
            }
            catch (ReflectiveOperationException e)
            {
                LogTv.e(this, e);
            }
        }
    }
}
