package com.talnemex.libdeviceutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.libapplication.ApplicationBase;

import java.lang.reflect.Method;

public class DisplayUtils {

    private static final String TAG = "DisplayUtils";
    /**
     * With getBestResolution, a measured width above this (1920) makes getPhysicalDisplaySize
     * report RESOLUTION_4K instead of the measured size.
     */
    private static final int MAX_HD_WIDTH = 1920;
    private static final Point RESOLUTION_4K = new Point(4096, 2160);

    /**
     * Size as the platform reports it, with no vendor or supported-mode lookup and no 4K override.
     */
    public static Point getDisplaySize(@NonNull final Context context) {
        return getDisplaySize(context, null, false, false);
    }

    /**
     * Same size, but swapped so width >= height: a portrait 1080x1920 comes back as 1920x1080.
     */
    public static Point getDisplaySizeForPlayer(@NonNull final Context context) {
        return getDisplaySize(context, null, false, true);
    }

    @TargetApi(16)
    private static void getDisplaySizeV16(final Display display, final Point point) {
        display.getSize(point);
    }

    @TargetApi(17)
    private static void getDisplaySizeV17(final Display display, final Point point) {
        display.getRealSize(point);
    }

    @TargetApi(23)
    private static void getDisplaySizeV23(final Display display, final Point point) {
        // Only the first supported mode is taken; the modes are not compared. With no modes the
        // point keeps its previous values, which are 0x0 for a new Point.
        Display.Mode[] supportedModes = display.getSupportedModes();
        if (supportedModes.length > 0) {
            Display.Mode selected = supportedModes[0];
            point.x = selected.getPhysicalWidth();
            point.y = selected.getPhysicalHeight();
        }
    }

    private static void getDisplaySizeV9(final Display display, final Point point) {
        point.x = display.getWidth();
        point.y = display.getHeight();
    }

    /**
     * Best resolution plus landscape orientation. On leanback devices, or displays wider than
     * 1920, this is always 4096x2160.
     */
    public static Point getMaxSurfaceSize(@NonNull final Context context) {
        return getDisplaySize(context, null, true, true);
    }

    /**
     * Returns best available display size. Applies next rules:
     * If android sdk >= API17, returns real display size, otherwise return available size.
     * If device have Sony Bravia 4K, returns 4K resolution
     * If forcePlayer is true - returns the size, where width bigger or equal to height.
     * In case when android is 6.0 or higher, and getBestResolution is true - returns
     * the first supported mode of the display. Then applied change to 4k if need.
     *
     * @param display display
     * @return real Display size
     */
    private static Point getPhysicalDisplaySize(final Context context, final Display display,
                                                final boolean getBestResolution,
                                                final boolean forcePlayer) {
        Point size = null;
        // Special handle physical resolution for Shield and Sony TVs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
                && display.getDisplayId() == Display.DEFAULT_DISPLAY
                && getBestResolution) {
            size = getSonyAndShieldPhysicalDisplaySize(context);
        }

        // If not Sony or not role TV
        if (size == null) {
            // A null from the vendor lookup falls through to the generic chain, newest API first.
            size = new Point();
            // The supported-mode branch needs getBestResolution. Otherwise API 17+ uses
            // getRealSize, which includes system decoration areas, while getSize reports only the
            // app-usable area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBestResolution) {
                getDisplaySizeV23(display, size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getDisplaySizeV17(display, size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getDisplaySizeV16(display, size);
            } else {
                getDisplaySizeV9(display, size);
            }
        }

        // The swap runs after every branch, so vendor sizes are oriented as well. A square size is
        // left unchanged.
        if (forcePlayer && size.x < size.y) {
            size.set(size.y, size.x);
        }

        // This runs after the swap. A portrait 1080x2400 with forcePlayer becomes 2400x1080 and
        // then 4096x2160. Without forcePlayer its width stays 1080, so only leanback triggers 4K.
        if (getBestResolution
                && (ApplicationBase.getInstance().getResources().getBoolean(R.bool.is_leanback)
                || size.x > MAX_HD_WIDTH)) {
            // leanback devices and displays wider than full HD get 4K resolution
            size = RESOLUTION_4K;
        }
        return size;
    }

    /**
     * Physical display size for Sony Bravia 4K TVs and NVIDIA Shield devices.
     */
    @Nullable
    private static Point getSonyAndShieldPhysicalDisplaySize(final Context context) {
        // BRAVIA models count as 4K only when they declare this panel feature.
        if ("Sony".equals(Build.MANUFACTURER)
                && Build.MODEL.startsWith("BRAVIA")
                && context.getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
            return RESOLUTION_4K;
        }

        if ("NVIDIA".equals(Build.MANUFACTURER) && Build.MODEL.contains("SHIELD")) {
            final String realResolutionString;
            try {
                // SystemProperties is not public API, so it is reached by reflection. Any failure
                // logs and returns null, and the caller falls back to the generic chain. invoke
                // ignores the receiver because get is static.
                final Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                final Method getMethod = systemPropertiesClass.getMethod("get", String.class);
                realResolutionString = (String) getMethod.invoke(systemPropertiesClass, "sys.display-size");
            } catch (final Exception e) {
                Log.e(TAG, "Failed to read sys.display-size", e);
                return null;
            }

            // expect sys.display-size formatted as XXXXxYYYY
            if (!TextUtils.isEmpty(realResolutionString)) {
                try {
                    // " 3840x2160 " gives 3840x2160. Anything other than two positive integers
                    // split by a lowercase 'x' logs and returns null. An empty property returns
                    // null without a log.
                    final String[] sizes = realResolutionString.trim().split("x");
                    if (sizes.length == 2) {
                        final int width = Integer.parseInt(sizes[0]);
                        final int height = Integer.parseInt(sizes[1]);
                        if (width > 0 && height > 0) {
                            return new Point(width, height);
                        }
                    }
                } catch (final NumberFormatException ignore) {
                }
                Log.e(TAG, "Invalid sys.display-size: " + realResolutionString);
                return null;
            }
        }

        return null;
    }

    /**
     * Returns best available display size. Applies next rules:
     * If android sdk >= API17, returns real display size, otherwise return available size.
     * If device have Sony Bravia 4K, returns 4K resolution
     * If forcePlayer is true - returns the size, where width bigger or equal to height.
     * In case when android is 6.0 or higher, and getBestResolution is true - returns the first supported mode of the display.
     * Can be used in tests for override WindowManager
     *
     * @param windowManager    window manager to use, or null to take it from the context
     * @param getBestResolution if true display will choose best resolution available on device (for example: 4K).
     * @return real Display size
     */
    static Point getDisplaySize(@NonNull final Context context,
                                @Nullable final WindowManager windowManager,
                                final boolean getBestResolution,
                                final boolean forcePlayer) {
        // An injected manager wins (tests), then the Activity's own manager, then the system
        // service.
        final WindowManager manager;
        if (windowManager != null) {
            manager = windowManager;
        } else if (context instanceof Activity) {
            manager = ((Activity) context).getWindowManager();
        } else {
            manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        //noinspection deprecation
        return getPhysicalDisplaySize(context, manager.getDefaultDisplay(), getBestResolution, forcePlayer);
    }
}
