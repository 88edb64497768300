package com.talnemex.utils;

/**
 * Tells code that builds stream requests whether a cast device is connected. The cast library
 * puts its own helper in sInstance when it starts (libmediaremote's MediaRouteConnectionHelperImpl);
 * without it no cast device can be connected.
 */
public class MediaRouteConnectionHelper {

    protected static MediaRouteConnectionHelper sInstance;

    public static MediaRouteConnectionHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MediaRouteConnectionHelper();
        }
        return sInstance;
    }

    public boolean isChromecastConnected() {
        return false;
    }
}
