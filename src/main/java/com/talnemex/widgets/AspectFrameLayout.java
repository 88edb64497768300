package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The Class AspectFrameLayout - {@link FrameLayout} that allows to draw views with specific
 * width to height ratio.
 */
@SuppressLint("WrongCall")
public class AspectFrameLayout extends FrameLayout {

    /**
     * The size controller.
     */
    private final ViewSizeController mSizeController;

    /**
     * Instantiates a new aspect frame layout.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     * @param defStyle
     *            the default style
     */
    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The controller receives the same attributes the layout was inflated with.
        mSizeController = new ViewSizeController(this, attrs);
    }

    /**
     * Instantiates a new aspect frame layout.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     */
    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new aspect frame layout.
     * 
     * @param context
     *            the context
     */
    public AspectFrameLayout(Context context) {
        super(context);

        // Built without an AttributeSet, so only the setters below configure the controller.
        mSizeController = new ViewSizeController(this);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // A null result means no adjustment, and the given bounds pass through unchanged.
        // Otherwise children are laid out within the bounds the controller returns.
        ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
        if (layout == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null result means measuring with the parent's specs as given. Otherwise the
        // controller's specs replace both of them.
        ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
        }
    }

    /**
     * Sets the required width to height ratio of the layout.
     * 
     * @param ratio
     *            the ratio
     */
    public void setAspectRatio(float ratio) {
        // Forwards to the controller. The layout itself stores no ratio.
        mSizeController.setAspectRatio(ratio);
    }

    /**
     * Sets the max width to height ratio of the layout.
     * 
     * @param ratio
     *            the max ratio
     */
    public void setMaxAspectRatio(float ratio) {
        // Forwards to the controller, like setAspectRatio.
        mSizeController.setMaxAspectRatio(ratio);
    }
}
