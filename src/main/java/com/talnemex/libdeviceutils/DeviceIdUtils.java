package com.talnemex.libdeviceutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talnemex.libcommonutils.JavaUtils;
import com.talnemex.libcommonutils.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Identifiers and descriptions of this device that requests carry.
 */
public final class DeviceIdUtils {

    private static final String PREF_INSTALL_ID = "device_install_id";
    private static final String[] MAC_INTERFACES = {"eth0", "wlan0"};

    private DeviceIdUtils() {
    }

    /**
     * The platform's ANDROID_ID; "" when there is none.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(final Context context) {
        final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * A stable id of this device for this app: derived from the ANDROID_ID, or, where there is none,
     * a random id made once and kept in the preferences.
     */
    public static String getDeviceId(final Context context) {
        String base = getAndroidId(context);
        if (TextUtils.isEmpty(base)) {
            base = PreferenceUtil.getString(PREF_INSTALL_ID);
            if (TextUtils.isEmpty(base)) {
                base = UUID.randomUUID().toString();
                PreferenceUtil.setString(PREF_INSTALL_ID, base);
            }
        }
        return JavaUtils.md5hash(context.getPackageName() + ":" + base);
    }

    /**
     * The first part of the older device id, which was "ANDROID_ID-serial".
     */
    public static String getFirstPartLegacyDeviceId(final Context context) {
        return getAndroidId(context);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * The model with its screen size, larger side first, e.g. "Pixel 1920x1080".
     */
    public static String getDevice(final int width, final int height) {
        return Build.MODEL + " " + Math.max(width, height) + "x" + Math.min(width, height);
    }

    public static String getDevice(final DisplayMetrics metrics) {
        return getDevice(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getDevice(final Context context) {
        return getDevice(context.getResources().getDisplayMetrics());
    }

    /**
     * "" when the platform does not give it.
     */
    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        final String serial = Build.SERIAL;
        return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
    }

    /**
     * The hardware address of the named network interface as "AA:BB:CC:DD:EE:FF"; "" when it has
     * none.
     */
    public static String getMACAddress(final String interfaceName) {
        try {
            final NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            final byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null) {
                return "";
            }
            final StringBuilder result = new StringBuilder();
            for (byte b : address) {
                if (result.length() > 0) {
                    result.append(':');
                }
                result.append(String.format(Locale.US, "%02X", b));
            }
            return result.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    /**
     * The address of the wired interface, else of the wireless one; "" when neither has one.
     */
    public static String getAvailableMacAddress() {
        for (String name : MAC_INTERFACES) {
            final String mac = getMACAddress(name);
            if (!mac.isEmpty()) {
                return mac;
            }
        }
        return "";
    }

    /**
     * The kind of the active network in lower case ("wifi", "mobile", "ethernet"...); "none" when
     * offline.
     */
    @SuppressWarnings("deprecation")
    public static String getConnectionType(final Context context) {
        final NetworkInfo info = getActiveNetwork(context);
        return info == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
    }

    /**
     * Like {@link #getConnectionType(Context)}, with the mobile subtype, e.g. "mobile/lte".
     */
    @SuppressWarnings("deprecation")
    public static String getConnectionTypeEx(final Context context) {
        final NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return "none";
        }
        final String type = info.getTypeName().toLowerCase(Locale.US);
        return TextUtils.isEmpty(info.getSubtypeName()) ? type : type + "/" + info.getSubtypeName().toLowerCase(Locale.US);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static String urlEncode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
