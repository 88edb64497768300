/*
 * The Application subclass for this app variant. The constructor stores the instance in a static
 * field, so getInstance returns null until the platform has constructed the application. It also
 * builds a version string, supplies the feedback intent and the license path, maps activity keys
 * to classes, and reads a boolean resource flag.
 */
package com.talnemex.tv5.cattani;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.activity.ActivityMainLand;
import com.talnemex.tv5.cattani.activity.ActivityMainPort;
import com.talnemex.tv5.cattani.activity.ActivityPurchase;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.util.Map;

public class ApplicationCattani extends TvApplication
{
    protected static ApplicationCattani theApp;

    public ApplicationCattani()
    {
        theApp = this;
    }

    public static ApplicationCattani getInstance()
    {
        return theApp;
    }

    public String getAppVersion()
    {
        String appVersion = null;
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            // For example, version name "2.1" with version code 42 gives "2.1(42)". Any failure is
            // logged and null is returned.
            appVersion = Util.getVersionName(this) + "("+String.valueOf(pi.versionCode)+")";
        } catch (Exception e) {
            LogTv.e(ApplicationBase.TAG, e);
        }
        return appVersion;
    }

    @Override
    @NonNull
    public Intent getFeedbackIntent()
    {
        Intent intent = new Intent("action_feedback");
        return intent;
    }

    @Override
    public String getUserAgreementPath()
    {
        // Uses the license URL from the loaded config when one exists; with no config, it falls
        // back to the parent's path.
        Config config = ConfigManager.getInstance().getConfig();
        if (config != null)
        {
            return config.getLiscenseUrl();
        }
        else
        {
            return super.getUserAgreementPath();
        }
    }

    @Override
    protected void initActivities(Map<String, Class<? extends Activity>> activities)
    {
        super.initActivities(activities);
        // Tablets get the landscape main activity and other devices the portrait one. The parent's
        // entries are added first, so these puts replace any entries with the same keys.
        activities.put("main", isTablet() ? ActivityMainLand.class : ActivityMainPort.class);
        activities.put("purchase", ActivityPurchase.class);
    }

    public boolean isYandexAuto()
    {
        // The value comes from a bool resource resolved against the current configuration.
        return getResources().getBoolean(R.bool.is_yandex_auto);
    }
}
