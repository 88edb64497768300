/*
 * Pager that keeps the last measure specs it was given and, when laying out, forces layout on any
 * child whose measured size is still zero and measures it again with those specs, so it is not
 * laid out at zero size.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FullscreenViewPagerTv5 extends ViewPagerTv5 {
    public FullscreenViewPagerTv5(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenViewPagerTv5(final Context context) {
        super(context);
    }

    /**
     * Last specs passed to onMeasure; zero until the first measure pass.
     */
    private int wMS;
    private int hMS;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if(child.getMeasuredHeight() == 0 && child.getMeasuredWidth() == 0){
                child.forceLayout();
                measureChild(child, wMS, hMS);
            }
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        wMS = widthMeasureSpec;
        hMS = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
