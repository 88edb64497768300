/*
 * ImageView that tints its image from a colour state list given in XML. At inflation the state
 * list's default colour is applied as a MULTIPLY filter; on each drawable state refresh the colour
 * matching the current state is reapplied.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnemex.tv5.R;

public class ColoredIcon extends ImageView {

    private ColorStateList mColor;

    /**
     * This constructor skips init, so mColor stays null and state refreshes never change the tint.
     */
    public ColoredIcon(Context context) {
        super(context);
    }

    public ColoredIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColoredIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ColoredIcon, 0, 0);
        try {
            int defGetColor;
            // The filterColor attribute must be set: its default colour is read unconditionally on
            // the next line.
            mColor = a.getColorStateList(R.styleable.ColoredIcon_filterColor);
            defGetColor = mColor.getDefaultColor();
            setColorFilter(defGetColor, PorterDuff.Mode.MULTIPLY);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        if (mColor != null) {
            int color = mColor.getColorForState(getDrawableState(), mColor.getDefaultColor());
            // The single-argument setColorFilter uses SRC_ATOP, so after the first state refresh
            // the tint mode differs from the MULTIPLY set in init.
            setColorFilter(color);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }


}
