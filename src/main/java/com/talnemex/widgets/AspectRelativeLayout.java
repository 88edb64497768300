package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The Class AspectRelativeLayout - {@link RelativeLayout} that allows to draw views with specific
 * width to height ratio.
 */
public class AspectRelativeLayout extends RelativeLayout {

    /**
     * The size controller.
     */
    private final ViewSizeController mSizeController;

    /**
     * Instantiates a new aspect relative layout.
     *
     * @param context  the context
     * @param attrs    the attributes
     * @param defStyle the default style
     */
    public AspectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The controller receives the same attributes the layout was inflated with.
        mSizeController = new ViewSizeController(this, attrs);
    }

    /**
     * Instantiates a new aspect relative layout.
     *
     * @param context the context
     * @param attrs   the attributes
     */
    public AspectRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new aspect relative layout.
     *
     * @param context the context
     */
    public AspectRelativeLayout(Context context) {
        super(context);

        // Built without an AttributeSet. This class exposes no ratio setters.
        mSizeController = new ViewSizeController(this);
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // A null result keeps the original bounds. Otherwise the controller's bounds are passed on
        // for laying out children.
        ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
        if (layout == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        }
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null result keeps the parent's specs. Otherwise the controller's specs replace both.
        ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
        }
    }
}
