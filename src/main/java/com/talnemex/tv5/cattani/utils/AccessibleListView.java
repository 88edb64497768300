/*
 * Keeps a scrolling list from claiming gestures that have travelled further sideways than up or
 * down, so a child view that handles horizontal swipes can keep them. Travel is summed per gesture
 * in the touch-intercept hook.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that doesn't intercept mostly horizontal gestures, leaving them to its children.
 */
public class AccessibleListView extends ListView {
    private float xDistance, yDistance, lastX, lastY;

    public AccessibleListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets both totals and the reference point used by the next move.
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Totals add absolute steps, so back-and-forth motion counts in full: moves of
                // (+5, +2) then (-4, +1) give 9 against 3, and the list declines to intercept.
                if (xDistance > yDistance)
                    return false;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
