/*
 * Static helpers for colour arithmetic, strings, URLs and hashes, version info, device and screen
 * checks, and loading HTML into a WebView. Colours are made lighter or darker by scaling each
 * channel with FACTOR, and grey filters are built from a ColorMatrix. Three of those filters are
 * kept in static fields, which are the only shared state. Checks that depend on the platform
 * choose their result by API level. Several methods only pass their arguments on to JavaUtils or
 * ApplicationInfoHelper.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.libcommonutils.JavaUtils;
import com.talnemex.view.animation.AnimatorProxy;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

@SuppressLint("NewApi")
public abstract class Util {

    public static final String DISPLAY_WIDTH = "dispWv2";
    public static final String DISPLAY_HEIGHT = "dispHv2";
    /**
     * Used as a divisor in brighter and as a multiplier in darker, so both scale each channel by
     * the same ratio.
     */
    private static final float FACTOR = 0.7f;
    private static final String HASH_ALGORITHM_MD5 = "MD5";
    /**
     * These three filters are built by their getters on first use and the same objects are
     * returned afterwards.
     */
    static ColorFilter sDesaturateColorFilter;
    static android.graphics.ColorFilter sDisableColorFilter;
    static android.graphics.ColorFilter sStandardDisableColorFilter;
    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    /**
     * Each channel is divided by 0.7, truncated and capped at 255, and alpha is kept; for example
     * 100 becomes 142 and 200 becomes 255.
     */
    public static int brighter(int color) {
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (r == 0 && g == 0 && b == 0) {
            // Pure black would stay black when divided, so it is given a small grey of 3 per
            // channel.
            return Color.argb(alpha, 3, 3, 3);
        }
        // Channels of 1 or 2 are raised to 3 first, because 1/0.7 truncates to 1 and 2/0.7
        // truncates to 2, so they would not change; 3 becomes 4.
        if (g > 0 && g < 3) {
            g = 3;
        }
        if (b > 0 && b < 3) {
            b = 3;
        }
        if (r > 0 && r < 3) {
            r = 3;
        }
        return Color.argb(alpha, Math.min((int) (r / FACTOR), 255),
                Math.min((int) (g / FACTOR), 255), Math.min((int) (b / FACTOR), 255));
    }

    private static String colorToHex(int color) {
        // Alpha is masked off and six uppercase hex digits are printed; for example 0xFF112233
        // becomes "#112233".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static String convertUrl(URL baseUrl, String path) {
        final String tag = "StringUtils";
        // Empty paths and absolute http or rtsp paths are returned unchanged; any other path is
        // resolved against baseUrl.
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("rtsp://")) {
            //allow empty strings not processed
            return path;
        }
        try {
            URL uripath = new URL(baseUrl, path);
            return uripath.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogTv.e(tag, "convert url('" + path + "') failed:" + e);
            return path;
        } catch (Throwable e) {
            e.printStackTrace();
            LogTv.e(tag, "convert url('" + path + "') failed:" + e);
            // Any other failure gives null rather than the path.
            return null;
        }
    }

    public static String createBase64String(String strValue, int flags) {
        try {
            return Base64.encodeToString(strValue.getBytes("UTF-8"), flags);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Empty string when UTF-8 encoding fails.
        return "";
    }


    public static String cutString(String value, int length) {
        // A null value becomes the text "null".
        String result = String.valueOf(value);

        if (length > 0 && result.length() > length) {
            // Keeps length-3 characters and appends two dots; for example "abcdefgh" with length 6
            // gives "abc..".
            result = result.substring(0, length - 3) + "..";
        }
        return result;
    }

    public static int darker(int color) {
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Each channel is multiplied by 0.7 and truncated, and alpha is kept; for example 200
        // becomes 140.
        return Color.argb(alpha, Math.max((int) (r * FACTOR), 0),
                Math.max((int) (g * FACTOR), 0), Math.max((int) (b * FACTOR), 0));
    }

    public static int findInArray(String[] arr, String item) {
        int result = 0;
        for (String a : arr) {
            // equals is called on the array element, so item may be null; the result is the index
            // of the first match, or -1.
            if (a.equals(item)) {
                return result;
            }
            result += 1;
        }
        return -1;
    }

    public static View getActionBarContainer(Activity activity) {
        View rootView = activity.getWindow().getDecorView();

        String packageName = activity.getPackageName();
        // The id is looked up by name in the app's own package; 0 means there is no such id, and
        // the method then returns null.
        int actBarContainerId =
                activity.getResources().getIdentifier("action_bar_container", "id", packageName);

        if (actBarContainerId != 0) {
            return rootView.findViewById(actBarContainerId);
        }
        return null;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static int getActionMasked(final MotionEvent event) {
        // The fallback masks off the pointer-index bits of getAction, which gives the same value
        // as getActionMasked.
        return ApiHelper.HAS_GET_ACTION_MASKED ? event.getActionMasked() :
                event.getAction() & MotionEvent.ACTION_MASK;
    }

    public static String getCoreVersionName(Context context) {
        return context.getResources().getString(R.string.app_core_version);
    }

    public static ColorFilter getDesaturateColorFilter() {
        if (sDesaturateColorFilter == null) {

            // The offset of -50 darkens the grey result.
            sDesaturateColorFilter = getDesaturateColorFilter(-50.0f);
        }
        return sDesaturateColorFilter;
    }

    public static android.graphics.ColorFilter getDisableColorFilterForPreviews() {
        if (sDisableColorFilter == null) {
            // The offset of +10 brightens the grey result.
            sDisableColorFilter = getDesaturateColorFilter(10.0f);
        }
        return sDisableColorFilter;
    }

    public static String getEpisodeAndSeason(int season, int episode) {
        // No name is given, so the result is only the episode and season joined by ", ".
        return Util.getEpisodeFullName(null, season, episode, ", ");
    }

    public static String getEpisodeFullName(String name, int season, int episode, String separator) {

        if (season == 0) {
            // Season 0 is shown as season 1.
            season = 1;
        }

        Resources res = ApplicationBase.getInstance().getResources();

        StringBuilder strBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            strBuilder.append(name).append(separator);
        }
        // Episode comes before season; for example season 2, episode 5, separator ", " gives the
        // episode label and 5, then ", ", then the season label and 2, with the labels taken from
        // resources.
        strBuilder.append(res.getString(R.string.episode))
                .append(' ').append(episode).append(separator)
                .append(res.getString(R.string.season))
                .append(' ').append(season);
        return strBuilder.toString();
    }

    public static int getExpandedOrientation(Context ctx) {
        // Expanded orientation is always the landscape variant picked for the API level.
        return getLandscapeOrientation(ctx);
    }

    /**
     * Get landscape for expanded orientation which is suitable
     * for current api version
     */
    public static int getLandscapeOrientation(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 on, landscape follows the user's rotation setting.
            return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // On API 9 to 17, locked auto-rotate gives fixed landscape; otherwise the sensor picks
            // between the two landscape directions.
            return isScreenLocked(ctx) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    public static android.graphics.ColorFilter getOriginalDisableColorFilter() {
        if (sStandardDisableColorFilter == null) {
            // An offset of 0 gives plain desaturation with no brightness change.
            sStandardDisableColorFilter = getDesaturateColorFilter(0f);

        }
        return sStandardDisableColorFilter;
    }

    public static String getUnixTimeStamp() {
        // Whole seconds since the epoch, as a decimal string.
        return ((Long) (System.currentTimeMillis() / 1000L)).toString();
    }

    public static String getUriScheme(final String s) {
        return JavaUtils.getUriScheme(s);
    }

    public static int getVersionCode(Context context) {
        return ApplicationInfoHelper.getVersionCode(context);
    }

    @NonNull
    public static String getVersionName(Context context) {
        return ApplicationInfoHelper.getVersionName(context);
    }

    public static String getVersionNameFull(Context context) {
        return ApplicationInfoHelper.getVersionNameFull(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean hasHardwareNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 on, the answer is the inverse of the soft-key check; API 14 to 16 asks
            // for a permanent menu key; API 11 to 13 treats phones as having hardware keys; older
            // versions always return true.
            return !hasSoftKeys(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewConfiguration.get(context).hasPermanentMenuKey();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return isPhone(context);
        }
        return true;
    }

    public static boolean hasHoneycombBar(Context context) {
        // True only on devices with no phone radio running API 11 to 16.
        return !isPhone(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    private static boolean hasSoftKeys(Context context) {

        Point appUsableSize = DisplayUtils.getDisplaySize(context);
        int usableHeight = appUsableSize.y;
        int usableWidth = appUsableSize.x;

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dpy = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        dpy.getMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        int widthDiff = usableWidth - realWidth;
        int heightDiff = usableHeight - realHeight;

        // True when the size reported by DisplayUtils is larger in either dimension than the size
        // given by the default display's getMetrics.
        return widthDiff > 0 || heightDiff > 0;
    }

    public static boolean isPhone(Context ctx) {
        final TelephonyManager tm =
                (TelephonyManager) ctx.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);

        // Any phone radio type other than NONE counts as a phone.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isRTL() {
        return ApplicationInfoHelper.isRTL(Locale.getDefault(), ApplicationBase.getInstance());
    }

    public static boolean isScreenLocked(Context ctx) {
        int value = Settings.System.getInt(ctx.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION,
                1); //use 1 to screen stays unlocked when values of ACCELEROMETER_ROTATION is retrieved wrongly

        // 0 means auto-rotate is off, which is treated as a locked screen.
        return value == 0;
    }

    public static String md5hash(String input) {
        return JavaUtils.md5hash(input);
    }

    public static float parseFloat(String fValue, float defaultValue) {
        return JavaUtils.parseFloat(fValue, defaultValue);
    }

    public static int parseInt(String strValue, int defaultValue) {
        return JavaUtils.parseInt(strValue, defaultValue);
    }

    /**
     * Uri encoding
     * required when Uri may have non english category or otherwise non iso_8859_1 characters
     * in the last path segment, e.g. file names with spaces or cyrillic letters
     */
    public static Uri pathEncode(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // Only the last path segment is re-encoded; the part up to and including the last '/' is
        // left as it was.
        int lastIndex = encodedPath.lastIndexOf('/') + 1;

        String oldName = encodedPath.substring(lastIndex);
        String newName = null;
        try {
            // Existing escapes are decoded first; URLEncoder's form '+' for a space is turned into
            // %20. On failure the path is kept as it was.
            newName = URLEncoder.encode(Uri.decode(oldName), "UTF-8").replace("+", "%20");
            encodedPath = encodedPath.substring(0, lastIndex) + newName;
        } catch (UnsupportedEncodingException e) {
            LogTv.e("Util", "pathEncode error " + uri.toString() + " " + e.toString());
        }

        return uri.buildUpon().encodedPath(encodedPath).build();
    }

    public static int safeDivide(int dividend, int divisor, int defValue) {
        if (divisor != 0) {
            // Integer division truncates toward zero; for example 7 / 2 gives 3, and a divisor of
            // 0 returns defValue.
            return dividend / divisor;
        } else {
            return defValue;
        }
    }

    public static void setAlpha(View v, float alpha) {
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha(alpha);
        } else {
            // Below API 11, alpha is applied through an AnimatorProxy wrapper instead of
            // View.setAlpha.
            final AnimatorProxy proxy = AnimatorProxy.wrap(v);
            proxy.setAlpha(alpha);
        }
    }

    /**
     * Set HTML formatted text to the web view
     *
     * @param text web page used UTF-8 encoding
     * @param wv   WebView
     * @throws UnsupportedEncodingException
     */
    public static void setHtmlAsText(byte[] text, WebView wv, int textColor, int linkColor)
            throws UnsupportedEncodingException {
        // The bytes are decoded as UTF-8 before the String overload is called.
        setHtmlAsText(new String(text, "UTF-8"), wv, textColor, linkColor);
    }

    public static String sha1hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance(HASH_ALGORITHM_SHA1).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two lowercase hex digits, so the SHA-1 result is 40
                // characters long; null is returned on failure.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            LogTv.e("Util", "sha1hash error " + e.toString());
            return null;
        }
    }

    /**
     * Set HTML formatted text to the web view
     *
     * @param text web page used UTF-8 encoding
     * @param wv   WebView
     * @param linkColor - background color of the Web View, white is replaced by transparent
     * @throws UnsupportedEncodingException
     */
    @SuppressWarnings("deprecation")
    public static void setHtmlAsText(String text, WebView wv, int textColor, int linkColor)
            throws UnsupportedEncodingException {
        String placeHolder;
        int offset = 0;

        // linkColor is used only as the WebView background, and white is turned into transparent.
        if (linkColor == Color.WHITE) {
            linkColor = Color.TRANSPARENT;
        }

        final WebSettings settings = wv.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // CSS that sets the body text and table borders to textColor, written as #RRGGBB.
        placeHolder = "<style type=\"text/css\">" +
                "body{color: " + colorToHex(textColor) + ";} " +
                "table{border-color: " + colorToHex(textColor) + ";}" +
                "</style>";

        // An offset of 0 (the text starts with "</head>") or -1 takes the wrapping branch below.
        offset = text.indexOf("</head>");
        if (offset > 0) {
            // style exists in the begining of the header
            int styleOffset;
            if ((styleOffset = text.indexOf("</style>")) > 0) { //in case if </head> exists after </style>
                // The block from the last "<style" before the first "</style>" through the end of
                // that tag is removed, along with any identical copies of it.
                int styleBegIdx = text.lastIndexOf("<style", styleOffset);
                if (styleBegIdx >= 0) {
                    String oldStyle = text.substring(styleBegIdx, styleOffset + 8);
                    text = text.replace(oldStyle, "");
                    // The removal moves text, so "</head>" is found again before the new style is
                    // inserted in front of it.
                    offset = text.indexOf("</head>");
                }
            }
            text = text.substring(0, offset) + placeHolder + text.substring(offset);
        } else {
            //html tag has no <head> section, simply warp text
            text = "<html><head>" + placeHolder + "</head><body>" + text + "</body></html>";

        }

        // Without base64 the data is a URL: '#' (as in the injected colours) would start a fragment.
        wv.loadData(text.replace("#", "%23"), "text/html; charset=UTF-8", "UTF-8"); // need to use slected text encoding

        wv.setBackgroundColor(linkColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Creates color filter for views that makes view colors more close to monochrome
     *
     * @param offset value added to each color channel after desaturation,
     *               0 for none, < 0 darkens, > 0 brightens
     * @return resulted color filter
     */
    public static ColorFilter getDesaturateColorFilter(float offset) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into a grey of matching brightness.
        matrix.setSaturation(0.0f);

        // With a nonzero offset, that offset is added to R, G and B on the 0 to 255 scale after
        // desaturation; for example -50 turns grey 128 into 78, while alpha is unchanged.
        if (offset != 0.0f) {
            float[] filterElements = {
                    1, 0, 0, 0, offset,
                    0, 1, 0, 0, offset,
                    0, 0, 1, 0, offset,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1
            };
            matrix.postConcat(new ColorMatrix(filterElements));
        }
        return new ColorMatrixColorFilter(matrix);
    }
}
