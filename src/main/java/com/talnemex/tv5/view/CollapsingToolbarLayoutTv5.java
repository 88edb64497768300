/*
 * Collapsing toolbar whose title is drawn in the light font family from resources. The typeface is
 * set by reaching, through reflection, into the private text helper and its text paint. Any
 * failure in that lookup is logged and the default font stays.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.talnemex.tv5.R;
import com.talnemex.utils.LogTv;

import java.lang.reflect.Field;

public class CollapsingToolbarLayoutTv5 extends CollapsingToolbarLayout {

    /**
     * This constructor does not call init, so the title keeps the default font.
     */
    public CollapsingToolbarLayoutTv5(Context context) {
        super(context);
    }

    private void init(Context context) {
        //Important note: uses Reflection. Version update may be needed
        Typeface tf = Typeface.create(context.getString(R.string.font_family_light), Typeface.NORMAL);
        try {
            // Fields are looked up by name; if the library renames them, the exception is caught
            // and logged.
            Field mCollapsingTextHelperField = CollapsingToolbarLayout.class.getDeclaredField("mCollapsingTextHelper");
            mCollapsingTextHelperField.setAccessible(true);
            Object mCollapsingTextHelper = mCollapsingTextHelperField.get(this);
            Field mTextPaintField = mCollapsingTextHelper.getClass().getDeclaredField("mTextPaint");
            mTextPaintField.setAccessible(true);
            TextPaint mTextPaint = (TextPaint) mTextPaintField.get(mCollapsingTextHelper);
            mTextPaint.setTypeface(tf);
        } catch (Exception ex) {
            LogTv.e(this, ex);
        }
    }

    public CollapsingToolbarLayoutTv5(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsingToolbarLayoutTv5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
