/*
 * Square container that draws its children turned 315 degrees (45 in right-to-left layouts) around
 * its centre, then shifts them along the turned axis. onMeasure keeps the first-pass height in
 * mHeight, makes the view square at its width, and then notifies a listener. That listener can
 * then read the outer and inner widths derived from those values.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.talnemex.utils.Util;

public class RotationContainer extends FrameLayout {
    private static final float ANGLE = 315f;
    private int mWidth;
    private int mHeight;

    public interface OnMeasuredListener{
        void onContainerMeasured(RotationContainer container);
    }

    private OnMeasuredListener mListener;

    public RotationContainer(Context context) {
        super(context);
    }

    public RotationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotationContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        int width = getWidth();
        int height = getHeight();
        // sqrt(2·width²) is the square's diagonal, e.g. width 200 and first-pass height 40 give a
        // = (160 − 282.8)/2 ≈ −61.4.
        double a = (mWidth - mHeight) - Math.sqrt(2*width*width);
        a /= 2 ;
        if (Util.isRTL())
            canvas.rotate(360 - ANGLE, width / 2, height / 2);
        else
            canvas.rotate(ANGLE, width / 2, height / 2);

        // Translating after rotating moves the children along the rotated vertical axis.
        canvas.translate(0, (float) a);

        super.dispatchDraw(canvas);

        canvas.restore();
    }

    /**
     * Width divided by √2, e.g. 200 gives 141.
     */
    public int getOuterWidth() {
        return (int) (mWidth / Math.sqrt(2));
    }

    /**
     * Outer width minus √2·height, e.g. 141.4 − 56.6 gives 84 for width 200 and height 40.
     */
    public int getInnerWidth() {
        return (int) (mWidth / Math.sqrt(2) - Math.sqrt(2 * mHeight * mHeight));
    }

    public void setOnMeasuredListener(OnMeasuredListener mListener) {
        this.mListener = mListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        if (mWidth > 0) {
            // The second pass forces both sides to the width, so the view ends square while
            // mHeight keeps the first-pass height.
            int measureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
            super.onMeasure(measureSpec, measureSpec);
        }
        if (mListener != null)
            mListener.onContainerMeasured(this);
    }

}
