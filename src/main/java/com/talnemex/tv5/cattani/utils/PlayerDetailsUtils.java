/*
 * Sizes the player view on devices that are not tablets. In landscape its height becomes the
 * screen's shorter side minus a dimension offset; in portrait it wraps its content. Tablets are
 * left unchanged.
 */
package com.talnemex.tv5.cattani.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.libdeviceutils.DeviceType;

public class PlayerDetailsUtils {

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static int getScreenMinSize(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();

        final int width;
        final int height;
        // API 13 and later read the size into a Point. Older versions use the deprecated width and
        // height getters, which the annotations above permit.
        if (Build.VERSION.SDK_INT >= 13) {
            final Point point = new Point();
            display.getSize(point);
            width = point.x;
            height = point.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        // The shorter side is used, which in landscape is the screen height; for example,
        // 1920x1080 gives 1080.
        return Math.min(width, height);
    }

    public static void updatePlayerOffset(final Activity activity, final View view, final int rightOffsetResId) {
        if (!DeviceType.calculate(activity).isTablet()) {
            if (activity != null) {
                final ViewGroup.LayoutParams params = view.getLayoutParams();

                final int orientation = activity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    final int smallestSize = getScreenMinSize(activity);
                    final int space = (int) view.getContext().getResources().getDimension(rightOffsetResId);
                    // For example, a 1080 px short side and an offset dimension of 120 px give a
                    // height of 960 px. getDimension returns pixels, and the cast truncates any
                    // fraction.
                    params.height = smallestSize - space;
                } else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                view.setLayoutParams(params);
            }
        }
    }

}
