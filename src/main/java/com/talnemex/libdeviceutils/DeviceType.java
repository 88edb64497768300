package com.talnemex.libdeviceutils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * The kind of device the app runs on: "phone", "tablet", "tv" (a television) or "stb" (a set-top
 * box, a television device whose model says so). Everything but a phone gets the large-screen
 * (tablet) layouts.
 */
public final class DeviceType {

    public static final String PHONE = "phone";
    public static final String TABLET = "tablet";
    public static final String TV = "tv";
    public static final String STB = "stb";

    /**
     * Smallest screen width, in dp, from which a non-television device counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private final String mType;

    private DeviceType(final String type) {
        mType = type;
    }

    public static DeviceType calculate(final Context context) {
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return new DeviceType(String.valueOf(Build.MODEL).toUpperCase().contains("STB") ? STB : TV);
        }
        final int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        return new DeviceType(smallestWidth >= TABLET_MIN_WIDTH_DP ? TABLET : PHONE);
    }

    public String getType() {
        return mType;
    }

    public boolean isPhone() {
        return PHONE.equals(mType);
    }

    public boolean isTablet() {
        return !isPhone();
    }
}
