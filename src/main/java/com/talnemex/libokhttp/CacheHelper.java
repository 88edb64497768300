/*
 * Sizes disk caches from the volume that holds a given directory. It creates named subfolders
 * under the application cache directory for API client responses, Picasso images and offline
 * Picasso images. It also names a pages cache folder after the build fingerprint and app version,
 * so a new build or version name leads to a different folder.
 */
package com.talnemex.libokhttp;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.talnemex.libapplication.common.ApplicationInfoHelper;

import java.io.File;

public class CacheHelper {
    private static final String API_CLIENT_CACHE = "apiclient-cache";
    private static final String PICASSO_CACHE = "picasso-cache";
    private static final String PICASSO_OFFLINE_CACHE = "picasso-offline-cache";
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    @SuppressWarnings("deprecation")
    public static long calculateDiskCacheSize(File dir) {
        // Stays at the 5MB floor if StatFs rejects the path with IllegalArgumentException.
        long size = MIN_DISK_CACHE_SIZE;
        try {
        // Or use getAvailableBytes for API >= 18
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // This is total volume size, not free space, and the cast to long before multiplying
            // keeps large volumes from overflowing int. Example: a 16GB volume gives about 327MB
            // at 2%, which is clamped down to 50MB, while a 100MB volume gives 2MB, which is
            // raised to 5MB.
            long available = ((long) statFs.getBlockCount() * statFs.getBlockSize());
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    public static File createDefaultApiClientCacheDir(Context context) {
        return createDefaultCacheDir(context, API_CLIENT_CACHE);
    }

    public static File createDefaultCacheDir(Context context, String name) {
        File cache = new File(context.getApplicationContext().getCacheDir(), name);
        // The mkdirs result is ignored, so the returned File may not exist if creation failed.
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    public static File createDefaultCacheDir(Context context) {
        return createDefaultCacheDir(context, PICASSO_CACHE);
    }

    public static File createPicassoOfflineCacheDir(Context context) {
        return createDefaultCacheDir(context, PICASSO_OFFLINE_CACHE);
    }

    public static File getPagesCacheDir(Context context) {
        final File baseDir = context.getApplicationContext().getCacheDir();
        // The hex hashCode of fingerprint plus version name becomes the folder name. Unlike
        // createDefaultCacheDir, the folder is not created here.
        final String fileSHA = Integer.toHexString((Build.FINGERPRINT + ApplicationInfoHelper.getVersionName(context)).hashCode());
        return new File(baseDir, fileSHA) ;
    }
}
