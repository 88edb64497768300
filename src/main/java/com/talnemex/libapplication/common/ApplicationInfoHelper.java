/*
 * Reads facts about the installed package: version name and code, app label, language, layout
 * direction and three string resources. Version facts come from a PackageInfo that is looked up
 * anew on every call. When the package cannot be found, an empty PackageInfo stands in, so the
 * version name comes back as "" and the version code as 0 instead of throwing.
 */
package com.talnemex.libapplication.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import com.talnemex.libcommonutils.R;

import java.util.Locale;

/**
 * Facts about the installed application that requests and reports carry.
 */
public final class ApplicationInfoHelper
{
    private ApplicationInfoHelper()
    {
    }

    private static PackageInfo getPackageInfo(final Context context)
    {
        try
        {
            // Flags 0 ask for no extra sections of the package data, only the basic fields read
            // here.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A fresh PackageInfo has a null versionName and a versionCode of 0, which the getters
            // below turn into "" and 0.
            return new PackageInfo();
        }
    }

    /**
     * Never null: "" when the manifest gives no version name.
     */
    public static String getVersionName(final Context context)
    {
        final String name = getPackageInfo(context).versionName;
        return name == null ? "" : name;
    }

    /**
     * This reads the int versionCode field, which newer API levels mark as deprecated.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(final Context context)
    {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Version name with the code, e.g. "2.1(105)".
     */
    public static String getVersionNameFull(final Context context)
    {
        // Each part does its own package lookup, so one call queries the package manager twice.
        // For example, name "2.1" and code 105 give "2.1(105)".
        return getVersionName(context) + "(" + getVersionCode(context) + ")";
    }

    public static String getCoreVersionName(final Context context)
    {
        return context.getString(R.string.app_core_version);
    }

    public static String getAppName(final Context context)
    {
        // loadLabel gives a CharSequence; String.valueOf turns it into plain text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getStoreFront(final Context context)
    {
        return context.getString(R.string.config_storefront);
    }

    public static String getPlatform(final Context context)
    {
        return context.getString(R.string.platform);
    }

    /**
     * The language of the context's current locale, e.g. "ru".
     */
    public static String getLanguage(final Context context)
    {
        // Reads the Configuration.locale field, that is, the primary locale of the context's
        // resources.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isRTL(final Locale locale, final Context context)
    {
        // True only when the manifest declares RTL support and the given locale lays out right to
        // left. An Arabic locale with supportsRtl off gives false.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0
                && TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }
}
