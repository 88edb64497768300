/*
 * Tells whether the given permission is granted: to the calling process during an incoming IPC,
 * otherwise to this app itself.
 */
package com.talnemex.libcommonutils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
