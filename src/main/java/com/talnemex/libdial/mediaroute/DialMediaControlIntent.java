package com.talnemex.libdial.mediaroute;

import android.text.TextUtils;

/**
 * Media control categories of DIAL routes. A route of DialMediaRouteProvider accepts the control
 * requests of the category made from the DIAL application it was found with.
 */
public final class DialMediaControlIntent {
    private static final String CATEGORY_DIAL = "com.talnemex.libdial.CATEGORY_DIAL";

    private DialMediaControlIntent() {
    }

    /**
     * The control category of a DIAL application, e.g. "com.talnemex.libdial.CATEGORY_DIAL/TvApp".
     *
     * @throws IllegalArgumentException when appId is null or empty
     */
    public static String categoryForDial(String appId) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("DIAL application id is empty");
        }
        return CATEGORY_DIAL + "/" + appId;
    }
}
