/*
 * Pager whose header can be locked: while locked, the first child is marked as decor, only page 0
 * takes height, touch events are neither intercepted nor handled, and the second child is hidden.
 * Unlocking makes the second child visible again and restores normal paging and touch.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.widgets.verticalpager.VerticalViewPager;
import com.talnemex.widgets.verticalpager.ViewPagerHorizontalWithHeader;

public class LockableHorisontalPager extends ViewPagerHorizontalWithHeader {

    private boolean mHeaderLocked = false;

    public LockableHorisontalPager(Context context) {
        super(context);
    }

    public LockableHorisontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float calcHeaderRelativeHeight(final int w, final int h, final float scale)
    {
        // The decor flag is rewritten on every call, so a lock change reaches the first child only
        // at the next header height calculation.
        final View child = getChildAt(0);
        if(child != null) {
            VerticalViewPager.LayoutParams params = (VerticalViewPager.LayoutParams) child.getLayoutParams();
            params.isDecor = mHeaderLocked;
            child.setLayoutParams(params);
        }
        return super.calcHeaderRelativeHeight(w, h, scale);
    }

    @Override
    protected float getPageHeight(final int position) {
        if(mHeaderLocked)
        {
            // Page 0 gets the full height and every other page none.
            return position == 0? 1.f: 0.f;
        }
        return super.getPageHeight(position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(mHeaderLocked) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mHeaderLocked) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void setHeaderLocked(final boolean headerLocked) {
        this.mHeaderLocked = headerLocked;
        View child = getChildAt(1);
				if (child != null)
           child.setVisibility(headerLocked ? View.GONE : View.VISIBLE);
    }
}
