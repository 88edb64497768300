/*
 * FrameLayout whose measure and layout passes first go through a ViewSizeController built over
 * this view. Whenever the controller returns a result, its measure specs or bounds replace the
 * ones the parent supplied before the normal FrameLayout pass runs; a null result keeps the
 * default behaviour.
 */
package com.talnemex.tv5.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talnemex.widgets.ViewSizeController;

public class SizedFrameLayout extends FrameLayout {
    private final ViewSizeController mSizeController;

    /**
     * Without attributes, the controller is created from the view alone.
     */
    public SizedFrameLayout(Context context) {
        super(context);
        mSizeController = new ViewSizeController(this);
    }

    public SizedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSizeController = new ViewSizeController(this, attrs);
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
        if (layout == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        }
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
        }
    }

    /**
     * Calls straight through to FrameLayout, with the return type declared as
     * FrameLayout.LayoutParams.
     */
    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return super.generateLayoutParams(attrs);
    }
}
