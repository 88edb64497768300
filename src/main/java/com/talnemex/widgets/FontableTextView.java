package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view: takes its font from the font_family attribute (with android:textStyle),
 * e.g. {@code custom:font_family="sans-serif-light"}. Without the attribute it keeps the font of
 * its style.
 */
public class FontableTextView extends AppCompatTextView {

    /**
     * This constructor keeps the default typeface.
     */
    public FontableTextView(Context context) {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs, 0);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs, defStyle);
    }

    private void applyFont(Context context, AttributeSet attrs, int defStyle) {
        // The layout preview has no application to load fonts with.
        if (isInEditMode()) {
            return;
        }
        final Typeface typeface = FontHelper.calculateTypeface(context, attrs, defStyle);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
