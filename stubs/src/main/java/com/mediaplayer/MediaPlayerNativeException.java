// Stand-in for the native player's MediaPlayerNativeException: a throwable whose message names the
// player event it reports. The app only hands these to its error reporter.
package com.mediaplayer;

public class MediaPlayerNativeException extends Exception {

    private MediaPlayerNativeException(String message) {
        super(message);
    }

    public static MediaPlayerNativeException success() {
        return new MediaPlayerNativeException("video decoder succeeded");
    }

    public static MediaPlayerNativeException successAudio() {
        return new MediaPlayerNativeException("audio decoder succeeded");
    }

    public static MediaPlayerNativeException successSecureDecoder() {
        return new MediaPlayerNativeException("secure decoder succeeded");
    }

    public static MediaPlayerNativeException failure(int extra, boolean hadSuccessDecoder) {
        return new MediaPlayerNativeException("decoder failed, extra " + extra
                + (hadSuccessDecoder ? ", after an earlier decoder success" : ", no earlier decoder success"));
    }

    public static MediaPlayerNativeException drm(int extra, boolean isDash) {
        return new MediaPlayerNativeException("DRM error " + extra + (isDash ? " on a DASH stream" : ""));
    }

    public static MediaPlayerNativeException playerDied(boolean isVlc, boolean isFatal) {
        return new MediaPlayerNativeException("player died" + (isVlc ? " with the vlc decoder" : "")
                + (isFatal ? ", fatal" : ""));
    }

    public static MediaPlayerNativeException httpError(int statusCode) {
        return new MediaPlayerNativeException("HTTP error " + statusCode);
    }

    public static MediaPlayerNativeException switchToAndroidPlayer() {
        return new MediaPlayerNativeException("switched to the android player");
    }

    public static MediaPlayerNativeException report() {
        return new MediaPlayerNativeException("player report");
    }

    public static MediaPlayerNativeException qos() {
        return new MediaPlayerNativeException("player QOS report");
    }

    public static MediaPlayerNativeException speedtest() {
        return new MediaPlayerNativeException("network speed test");
    }
}
