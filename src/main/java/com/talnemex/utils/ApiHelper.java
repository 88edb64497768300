package com.talnemex.utils;

import android.os.Build;

import com.talnemex.libapplication.ApplicationBase;

/**
 * What the platform and the build offer, checked once.
 */
public final class ApiHelper {

    public static final boolean HAS_BUNDLE_GET_STRING = api(12);
    public static final boolean HAS_GET_ACTION_MASKED = api(8);
    public static final boolean HAS_HARDWARE_ACCELERATION = api(11);
    public static final boolean HAS_SET_BACKGROUND = api(16);
    public static final boolean HAS_INVALIDATE_OPTIONS_MENU = api(11);
    public static final boolean HAS_SEARCHABLE_INFO = api(8);
    public static final boolean HAS_SET_SYSTEM_UI_VISIBILITY = api(11);
    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION = api(14);
    public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE = api(16);
    public static final boolean HAS_IMMERSIVE_MODE = api(19);

    /**
     * The device has hardware navigation keys, so no soft navigation bar takes screen space.
     */
    public static final boolean HAS_HARDWARE_NAVIGATION_BAR = Util.hasHardwareNavigationBar(ApplicationBase.getInstance());

    /**
     * A tablet on Android 3.x-4.1 with the system bar at the bottom.
     */
    public static final boolean HAS_HONEYCOMB_NAVIGATION_BAR = Util.hasHoneycombBar(ApplicationBase.getInstance());

    /**
     * The build carries the cast library.
     */
    public static final boolean HAS_CAST_MANAGER = hasClass("com.google.sample.castcompanionlibrary.cast.VideoCastManager");

    private ApiHelper() {
    }

    /**
     * True when the platform's API level is at least the given one.
     */
    public static boolean api(final int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    private static boolean hasClass(final String name) {
        try {
            Class.forName(name, false, ApiHelper.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
