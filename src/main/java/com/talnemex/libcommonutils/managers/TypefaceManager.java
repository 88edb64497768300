/*
 * Resolves a font family name and style to a Typeface, caching each result by family and style.
 * Sans-serif families come from the system where the running Android version provides them, and
 * otherwise from a bundled Roboto file in assets. Other families always go to Typeface.create. The
 * updateTextViewTypeface helpers apply the result to a TextView.
 */
package com.talnemex.libcommonutils.managers;

import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.utils.LogTv;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"UnusedDeclaration"})
public class TypefaceManager {

    // Indexes into TEXTSTYLE_SUPPORT, one per Roboto variant.
    private static final int ROBOTO_REGULAR = 0;
    private static final int ROBOTO_CONDENSED = 1;
    private static final int ROBOTO_CONDENSED_LIGHT = 2;
    private static final int ROBOTO_BLACK = 3;
    private static final int ROBOTO_MEDIUM = 4;
    private static final int ROBOTO_LIGHT = 5;
    private static final int ROBOTO_THIN = 6;

    // Only successful lookups are stored, so a family that fails to load is retried on every call.
    private static ConcurrentHashMap<FontStyle, Typeface> sTypefaces = new ConcurrentHashMap<>();

    // Style bits each asset variant has files for. BOLD_ITALIC sets both BOLD and ITALIC, so
    // Regular and Condensed offer bold, italic and bold italic, and the others offer italic only.
    private static final int[] TEXTSTYLE_SUPPORT = new int[]{
            // Regular
            Typeface.BOLD_ITALIC,
            // Condensed
            Typeface.BOLD_ITALIC,
            // Condensed-Light
            Typeface.ITALIC,
            // Black
            Typeface.ITALIC,
            // Medium
            Typeface.ITALIC,
            // Light
            Typeface.ITALIC,
            // Thin
            Typeface.ITALIC
    };

    // Keeps the TextView's current style, or NORMAL when the view or its typeface is null.
    public static boolean updateTextViewTypeface(TextView textView, String name) {
        return updateTextViewTypeface(textView, name, textView != null && textView.getTypeface() != null ? textView.getTypeface().getStyle() : 0);
    }

    public static Typeface get(String name) {
        return get(name, Typeface.NORMAL);
    }

    public static Typeface get(String name, int style) {
        return get(name, style, null);
    }

    public static Typeface get(String name, Typeface defaultTypeface) {
        return get(name, Typeface.NORMAL, defaultTypeface);
    }

    // A null or empty name returns the default at once. A null lookup result also falls back to
    // the default and is not cached.
    public static Typeface get(String name, int style, Typeface defaultTypeface) {
        if (TextUtils.isEmpty(name))
            return defaultTypeface;

        final FontStyle fontStyle = new FontStyle(name, style);
        Typeface result = sTypefaces.get(fontStyle);
        if (result == null) {
            result = innerGet(name, style);
            if (result != null)
                sTypefaces.put(fontStyle, result);
        }
        return result != null ? result : defaultTypeface;
    }

    // On Lollipop and later every sans-serif family comes from the system. On API 17 to 20, the
    // black, medium and condensed-light variants come from assets, and on API 16 thin does too.
    // Below API 16, every sans-serif family comes from assets.
    private static Typeface innerGet(String family, int style) {
        if (family.contains("sans-serif")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                            !family.contains("-black") &&
                            !family.contains("-medium") &&
                            !"sans-serif-condensed-light".equals(family)) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                            !"sans-serif-condensed-light".equals(family) &&
                            !family.contains("-black") &&
                            !family.contains("-medium") &&
                            !"sans-serif-thin".equals(family)))
                return Typeface.create(family, style);

            // getting fonts from assets for specific version
            final StringBuilder fileName = new StringBuilder("fonts/Roboto");
            // Condensed names are joined directly, giving RobotoCondensed-; the others get
            // Roboto-.
            if (!family.contains("-condensed"))
                fileName.append('-');

            int typefaceKey = ROBOTO_REGULAR;
            if (family.contains("-condensed")) {
                fileName.append("Condensed-");
                typefaceKey = ROBOTO_CONDENSED;
                if (family.contains("-light")) {
                    fileName.append("Light");
                    typefaceKey = ROBOTO_CONDENSED_LIGHT;
                }
            } else if (family.contains("-light")) {
                fileName.append("Light");
                typefaceKey = ROBOTO_LIGHT;
            } else if (family.contains("-thin")) {
                fileName.append("Thin");
                typefaceKey = ROBOTO_THIN;
            } else if (family.contains("-medium")) {
                fileName.append("Medium");
                typefaceKey = ROBOTO_MEDIUM;
            } else if (family.contains("-black")) {
                fileName.append("Black");
                typefaceKey = ROBOTO_BLACK;
            }

            // Example: sans-serif-condensed with NORMAL gives fonts/RobotoCondensed-Regular.ttf.
            // sans-serif-light with BOLD finds no BOLD bit for Light, so it gets no suffix and
            // loads fonts/Roboto-Light.ttf. sans-serif-light with ITALIC gives
            // fonts/Roboto-LightItalic.ttf.
            if (style == Typeface.NORMAL && (typefaceKey == ROBOTO_CONDENSED || typefaceKey == ROBOTO_REGULAR))
                fileName.append("Regular");

            else if (style == Typeface.BOLD_ITALIC && (TEXTSTYLE_SUPPORT[typefaceKey] & Typeface.BOLD_ITALIC) == Typeface.BOLD_ITALIC)
                fileName.append("BoldItalic");

            else if (style == Typeface.BOLD && (TEXTSTYLE_SUPPORT[typefaceKey] & Typeface.BOLD) == Typeface.BOLD)
                fileName.append("Bold");

            else if (style == Typeface.ITALIC && (TEXTSTYLE_SUPPORT[typefaceKey] & Typeface.ITALIC) == Typeface.ITALIC)
                fileName.append("Italic");

            fileName.append(".ttf");

            Typeface result = null;
            // A missing or unreadable asset is logged and yields null, which get turns into the
            // default.
            try {
                result = Typeface.createFromAsset(ApplicationBase.getInstance().getAssets(), fileName.toString());
            } catch (Exception e) {
                LogTv.e("Error loading typeface " + family + ":" + style + " from " + fileName.toString());
            }

            return result;

        } else {
            return Typeface.create(family, style);
        }
    }

    // Leaves the view unchanged and returns false when no typeface is found.
    public static boolean updateTextViewTypeface(TextView textView, String family, int style) {
        if (textView == null)
            return false;

        final Typeface typeface = get(family, style);
        if (typeface != null)
            textView.setTypeface(typeface);

        return typeface != null;
    }

    // Cache key whose equality and hash use both family and style, so one family in two styles is
    // cached twice.
    private static final class FontStyle {

        private final String family;
        private final int style;

        public FontStyle(String family, int style) {
            this.family = family;
            this.style = style;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            FontStyle fontStyle = (FontStyle) o;

            return style == fontStyle.style && family.equals(fontStyle.family);
        }

        @Override
        public int hashCode() {
            // family must be non-null; get builds keys only for non-empty names.
            int result = family.hashCode();
            result = 31 * result + style;
            return result;
        }

        @Override
        public String toString() {
            return "FontStyle{" +
                    "family='" + family + '\'' +
                    ", style=" + style +
                    '}';
        }
    }

}
