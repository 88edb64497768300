/*
 * Static facade that forwards each call unchanged to the same-named method of the libdeviceutils
 * DeviceIdUtils. It adds no logic of its own. Results, null handling and exceptions are whatever
 * the library method produces.
 */
package com.talnemex.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceIdUtils {

    public static String getAndroidId(Context context) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getAndroidId(context);
    }

    public static String getAvailableMacAddress() {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getAvailableMacAddress();
    }

    public static String getConnectionType(Context context) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getConnectionType(context);
    }

    public static String getConnectionTypeEx(Context context) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getConnectionTypeEx(context);
    }

    /**
     * Three getDevice overloads take an explicit width and height, a DisplayMetrics or a Context.
     * Each one passes its arguments straight to the library overload with the same signature.
     */
    public static String getDevice(int width, int height) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getDevice(width, height);
    }

    public static String getDeviceBrand() {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getDeviceBrand();
    }

    public static String getDeviceId(Context context) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getDeviceId(context);
    }

    public static String getFirstPartLegacyDeviceId(Context context) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getFirstPartLegacyDeviceId(context);
    }

    /**
     * interfaceName is passed through as given, without checks.
     */
    public static String getMACAddress(String interfaceName) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getMACAddress(interfaceName);
    }

    public static String getSerialNumber() {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getSerialNumber();
    }

    /**
     * Forwards value unchanged, so the encoding rules are the library's.
     */
    public static String urlEncode(String value) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.urlEncode(value);
    }

    public static String getDevice(DisplayMetrics metrics) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getDevice(metrics);
    }

    public static String getDevice(Context context) {
        return com.talnemex.libdeviceutils.DeviceIdUtils.getDevice(context);
    }
}
