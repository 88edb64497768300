/*
 * A FrameLayout whose height can be locked to another view's measured height; the width spec
 * passes through unchanged.
 */
package com.talnemex.tv5.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GridFillerLayout extends FrameLayout {

    private View mMeasureTarget;

    public GridFillerLayout(Context context) {
        super(context);
    }

    public GridFillerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridFillerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMeasureTarget != null) {
            // Uses the height from the target's last measure pass, so the target must be measured
            // before this layout for the heights to match; with no target the parent's spec is
            // used.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMeasureTarget.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMeasureTarget(View targetView) {
        this.mMeasureTarget = targetView;
    }

}
