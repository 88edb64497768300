/*
 * Drawer layout that sets its scrim color from the scrim_color attribute when one is given, and
 * otherwise keeps the drawer's default scrim. Only the constructors that take attributes read it.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import com.talnemex.baselib.R;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomDrawerLayout);
        try {
            // Checking hasValue first keeps the default scrim when the attribute is absent, so the
            // fallback color is not applied in that case.
            if (a.hasValue(R.styleable.CustomDrawerLayout_scrim_color)) {
                final int scrimColor = a.getColor(R.styleable.CustomDrawerLayout_scrim_color, 0xFFFFFFFF);
                setScrimColor(scrimColor);
            }
        } finally {
            a.recycle();
        }
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
}
