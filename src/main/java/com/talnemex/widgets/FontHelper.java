package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.talnemex.libcommonutils.managers.TypefaceManager;

/**
 * Reads the font of a view from its attributes: the font_family attribute with android:textStyle.
 */
public class FontHelper {

    private FontHelper() {
    }

    /**
     * @return the typeface of the font_family attribute in the style of android:textStyle, or
     * null when the view sets no font_family or the family can't be loaded, so that the view
     * keeps its own typeface
     */
    public static Typeface calculateTypeface(Context context, AttributeSet attrs, int defStyle) {
        if (attrs == null) {
            return null;
        }
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView, defStyle, 0);
        final String family;
        final int style;
        try {
            family = a.getString(R.styleable.FontableTextView_font_family);
            style = a.getInt(R.styleable.FontableTextView_android_textStyle, Typeface.NORMAL);
        } finally {
            a.recycle();
        }
        if (TextUtils.isEmpty(family)) {
            return null;
        }
        return TypefaceManager.get(family, style);
    }
}
