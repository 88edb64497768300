package com.talnemex.libokhttp;

import android.content.Context;

import com.talnemex.libapplication.ApplicationBase;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp setup: a disk cache in the app's cache dir and common timeouts.
 */
public final class OkHttp {

    private static final int TIMEOUT_SECONDS = 20;

    private static OkHttpClient sDefaultClient;

    private static Cache sCache;

    private OkHttp() {
    }

    /**
     * A new builder with the shared cache and timeouts; callers add their own settings.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(final Context context) {
        final File cacheDir = CacheHelper.createDefaultApiClientCacheDir(context);
        return new OkHttpClient.Builder()
                .cache(getSharedCache(cacheDir))
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private static synchronized Cache getSharedCache(final File cacheDir) {
        if (sCache == null) {
            sCache = new Cache(cacheDir, CacheHelper.calculateDiskCacheSize(cacheDir));
        }
        return sCache;
    }

    /**
     * One client for the whole app, built on first use.
     */
    public static synchronized OkHttpClient getDefaultOkHttpClient() {
        if (sDefaultClient == null) {
            sDefaultClient = getOkHttpClientBuilder(ApplicationBase.getInstance()).build();
        }
        return sDefaultClient;
    }
}
