/*
 * Tab strip whose constructors that take attributes ask FontHelper for a typeface from the
 * attributes and style. When one is returned, it is applied to the tabs in bold, while the
 * context-only constructor keeps the superclass's typeface.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class FontablePagerSlidingTabStrip extends PagerSlidingTabStrip {
    public FontablePagerSlidingTabStrip(Context context) {
        super(context);
    }

    public FontablePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Typeface typeface = FontHelper.calculateTypeface(context, attrs, 0);
        if (typeface != null) {
            setTypeface(typeface, Typeface.BOLD);
        }
    }

    public FontablePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Typeface typeface = FontHelper.calculateTypeface(context, attrs, defStyle);
        if (typeface != null) {
            setTypeface(typeface, Typeface.BOLD);
        }
    }
}
