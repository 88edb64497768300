package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * <p/>
 * Tab strip Custom - allows you to override full underline of <i>Tab strip Custom</i> and colourise it.<br>
 * Usage
 * Add to your xml.
 * <pre>
 * {@code
 * <com.talnemex.widgets.PagerTabStripCustom
 * android:layout_width="match_parent"
 * android:layout_height="36dp"
 * custom:tab_indicator_color="@color/tab_underline_color"
 * custom:tab_indicator_full_underline="false" />
 * }
 * </pre>
 */

public class PagerTabStripCustom extends PagerTabStrip {

    /**
     * This constructor reads no attributes, so the strip keeps the PagerTabStrip defaults.
     */
    public PagerTabStripCustom(final Context context) {
        super(context);
    }

    public PagerTabStripCustom(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, com.talnemex.baselib.R.styleable.PagerTabStripCustom, 0, 0);

        try {
            // The colour is read as a plain int with 0 meaning unset, so a colour value of 0
            // leaves the default indicator colour.
            final int indicatorColor = a.getInt(
                    com.talnemex.baselib.R.styleable.PagerTabStripCustom_tab_indicator_color, 0);

            if (indicatorColor != 0) {
                setTabIndicatorColor(indicatorColor);
            }
            // The full underline stays on unless the attribute turns it off.
            setDrawFullUnderline(a.getBoolean(com.talnemex.baselib.R.styleable.PagerTabStripCustom_tab_indicator_full_underline, true));
        } finally {
            a.recycle();
        }
    }

}
