/*
 * Starts crash reporting when the receiver fires. It initializes Fabric with Crashlytics enabled,
 * registers a CrashlyticsLogger with LogTv so log lines reach Crashlytics, and attaches the
 * default locale language and the app version name as custom keys.
 */
package com.talnemex.libtvcrashlytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.talnemex.utils.LogTv;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class LibraryInit extends BroadcastReceiver {

    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_APP_CORE_VERSION = "app_core_version";

    private String getAppCoreVersion(Context context){
        // Stays null if the package lookup fails, in which case the version key is set with a null
        // value.
        String appVer = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = packageInfo.versionName;
            LogTv.d(this,"appVer: ", appVer);
        } catch (PackageManager.NameNotFoundException e) {
            LogTv.e(this, e);
        }
        return appVer;
    }

    @Override
    public void onReceive(Context context,final Intent intent) {
        final CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        // Fabric is set up first so that the logger registration and custom keys below reach the
        // started Crashlytics instance.
        Fabric.with(context, new Crashlytics.Builder().core(core).build());
        LogTv.registerLogger(new CrashlyticsLogger());
        Crashlytics.setString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
        Crashlytics.setString(KEY_APP_CORE_VERSION, getAppCoreVersion(context));
    }
}
