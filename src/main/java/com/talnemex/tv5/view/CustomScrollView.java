/*
 * ScrollView that, once scrolled to its bottom, hands vertical drags to a registered inner view
 * when something under the finger inside it can still scroll in the drag direction. The handover
 * sends a synthetic ACTION_DOWN to the inner view and then forwards events to it until the gesture
 * ends or it can no longer scroll; then this view restarts its own gesture with another synthetic
 * down. Scroll position changes are also reported to an optional listener.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

import com.talnemex.widgets.verticalpager.ExtendedWebView;

public class CustomScrollView extends ScrollView {
    private float mLastMotionY;
    private View mInnerScroll;
    private boolean mTrackingInnerScroll;
    private OnScrollViewListener mListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Walks children under the point from topmost to bottom, shifting coordinates into each
     * child's space. ExtendedWebView uses its own check, and checkV false keeps the starting view
     * itself from counting. dy is the finger direction, so dy = -1 (finger moving up) asks whether
     * content can scroll down.
     */
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            //depth-first search
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        if (v instanceof ExtendedWebView) {
            return ((ExtendedWebView) v).canScrollVertical(-dy);
        } else {
            return checkV && ViewCompat.canScrollVertically(v, -dy);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (mInnerScroll != null) {
            // Handover is considered only once this view cannot scroll further down.
            if (!ViewCompat.canScrollVertically(CustomScrollView.this, 1)) {
                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    final float y = ev.getY();
                    // Only the sign of the movement is used: -1 for a finger moving up, 1
                    // otherwise.
                    final int dy = (y - mLastMotionY) < 0 ? -1 : 1;
                    if (canScroll(mInnerScroll, false, dy, 0, (int) y)) {
                        if (!mTrackingInnerScroll) {
                            // Starts a fresh gesture in the inner view; tracking begins only if it
                            // accepts the synthetic down.
                            MotionEvent cancellation = MotionEvent.obtain(ev);
                            cancellation.setAction(MotionEvent.ACTION_DOWN);
                            mTrackingInnerScroll = mInnerScroll.dispatchTouchEvent(cancellation);
                            cancellation.recycle();
                        }
                    } else if (mTrackingInnerScroll) {
                        mTrackingInnerScroll = false;
                        MotionEvent cancellation = MotionEvent.obtain(ev);
                        cancellation.setAction(MotionEvent.ACTION_DOWN);
                        super.dispatchTouchEvent(cancellation);
                        cancellation.recycle();
                    }
                }
                // While tracking, parents may not intercept and every event goes to the inner
                // view; UP or CANCEL ends tracking.
                if (mTrackingInnerScroll) {
                    requestDisallowInterceptTouchEvent(true);
                    mLastMotionY = ev.getY();
                    final int action = ev.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        mTrackingInnerScroll = false;
                    }
                    return mInnerScroll.dispatchTouchEvent(ev);
                }
            }

            // Last Y is updated on every event, so the next move compares against the latest
            // position.
            mLastMotionY = ev.getY();
        }

        boolean res = false;
        try {
            // Any exception from the default dispatch makes the event count as unhandled.
            res = super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            // swallow exceptions from the default dispatch and report the event as not handled
        }
        return res;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setInnerScroll(View v) {
        mInnerScroll = v;
        // A new inner view starts untracked, so no gesture carries over from the previous one.
        mTrackingInnerScroll = false;
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mListener = listener;
    }

    public interface OnScrollViewListener {
        void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt);
    }
}
