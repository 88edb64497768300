package com.talnemex.libcommonutils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeSilent(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The paths of the device's storages: the primary external storage, then those named by the
     * SECONDARY_STORAGE environment variable.
     *
     * @param onlyExisting keep only paths that exist as directories
     */
    public static List<String> getStorageList(final boolean onlyExisting) {
        final List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        final String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(File.pathSeparator)) {
                if (!path.isEmpty() && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        if (onlyExisting) {
            for (int i = paths.size() - 1; i >= 0; i--) {
                if (!new File(paths.get(i)).isDirectory()) {
                    paths.remove(i);
                }
            }
        }
        return paths;
    }
}
