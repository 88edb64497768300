/*
 * Forwards display-size queries to the same-named libdeviceutils DisplayUtils methods with no
 * added logic. The context must be non-null.
 */
package com.talnemex.utils;

import android.content.Context;
import android.graphics.Point;

import androidx.annotation.NonNull;

public class DisplayUtils {


    public static Point getDisplaySize(@NonNull Context context) {
        return com.talnemex.libdeviceutils.DisplayUtils.getDisplaySize(context);
    }

    public static Point getDisplaySizeForPlayer(@NonNull Context context) {
        return com.talnemex.libdeviceutils.DisplayUtils.getDisplaySizeForPlayer(context);
    }

}
