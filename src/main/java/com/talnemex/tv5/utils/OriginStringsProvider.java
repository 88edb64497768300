/*
 * Resolves string resources in English whatever the device locale, through a singleton created on
 * the first getInstance call. The constructor builds a separate Resources object over the
 * application's assets and display metrics, with a Configuration whose locale is English.
 */
package com.talnemex.tv5.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.StringRes;

import com.talnemex.tv5.app.TvApplication;

import java.util.Locale;

public class OriginStringsProvider {

    private static OriginStringsProvider sInstance;

    private final Resources mResources;

    private OriginStringsProvider() {
        final Resources appResources = TvApplication.getInstance().getResources();
        // A new Configuration leaves every other setting at its default; only the locale is set.
        final Configuration configuration = new Configuration();
        configuration.locale = Locale.ENGLISH;
        mResources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(), configuration);
    }

    public static OriginStringsProvider getInstance() {
        if (sInstance == null) {
            sInstance = new OriginStringsProvider();
        }
        return sInstance;
    }

    public String getString(@StringRes int id) {
        return mResources.getString(id);
    }
}
