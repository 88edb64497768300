/*
 * Draws a centred row of circular dots, one per page, and draws the current page's dot with its
 * own radius and paint. The page index changes through setActivePage, the increase and decrease
 * helpers, taps on the row, or a Runnable on the view's Handler that reposts itself and advances
 * one page per interval with wrap-around. Every index change restarts that timer, but only while
 * the view is clickable. Visibility changes start and stop the timer, and detaching cancels it.
 * Listeners hear each change with a flag that separates taps and setActivePage calls from timer
 * steps.
 */
package com.talnemex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of dots marking the active page; advances automatically on a timer while clickable.
 */
public class PageIndicator extends View {
    /**
     * Interval between automatic page advances: 10,000 ms.
     */
    public static final int DEFAULT_ANIMATION_TIMER_MS = 10 * 1000;
    private final Paint mDotActive = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mDotNormal = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Zero-based active page; setPages resets it to 0.
     */
    private int mIndex;
    private int mDotCount;
    private int mRadiusActive;
    private int mRadiusNormal;
    private int mAnimatonTime;
    /**
     * Gap in pixels between neighbouring dot slots, taken from the left padding during init.
     */
    private int mDotMargin;
    private OnIndicatorChangeListener mListener;
    private Handler mHandler;
    private boolean mIsPressed;

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PageIndicator(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        mIndex = 0;
        mIsPressed = false;
        mHandler = new Handler();
        mAnimatonTime = DEFAULT_ANIMATION_TIMER_MS;

        // The left padding doubles as the dot spacing, so a paddingLeft of 8px puts 8px between
        // slots.
        mDotMargin = getPaddingLeft();

        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.PageIndicator, 0, 0);

        // Attributes left unset fall back to the shared default radius and default colours, and
        // the TypedArray is recycled in finally even if a lookup throws.
        try {
            final int defaultRadius = getResources().getDimensionPixelSize(R.dimen.page_indicator_default_radius);

            mRadiusActive = a.getDimensionPixelSize(R.styleable.PageIndicator_dot_active_radius, defaultRadius);
            mRadiusNormal = a.getDimensionPixelSize(R.styleable.PageIndicator_dot_normal_radius, defaultRadius);

            mDotActive.setStyle(Paint.Style.FILL);
            mDotActive.setColor(a.getColor(R.styleable.PageIndicator_dot_active_color,
                    getResources().getColor(R.color.page_indicator_default_active_color)));
            mDotNormal.setStyle(Paint.Style.FILL);
            mDotNormal.setColor(a.getColor(R.styleable.PageIndicator_dot_normal_color,
                    getResources().getColor(R.color.page_indicator_default_normal_color)));
        } finally {
            a.recycle();
        }
    }

    /**
     * Removing before posting keeps at most one advance pending, so each call pushes the next
     * automatic step a full interval into the future.
     */
    private void restartTimer() {
        if (isClickable()) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, mAnimatonTime);
        }
    }

    /**
     * Steps back with wrap-around; adding mDotCount before the modulo keeps the result
     * non-negative, e.g. index 0, 1 page back, 5 dots gives (−1+5)%5 = 4.
     */
    public void decreaseBy(int pages) {
        int newIndex = mIndex - pages;

        setActivePage((newIndex + mDotCount) % mDotCount);
    }

    /**
     * Moves back only while the result stays at 0 or above; when it would go lower, the index
     * changes only if it is 1, which goes to 0.
     */
    public void decreaseWithLimitBy(int pages) {
        if (mIndex - pages >= 0) {
            setActivePage(mIndex - pages);
        } else if (mIndex == 1) {
            setActivePage(0);
        }
    }

    public int getActivePage() {
        return mIndex;
    }


    /**
     * Steps forward with wrap-around, e.g. index 4, 2 pages, 5 dots gives 6%5 = 1.
     */
    public void increaseBy(int pages) {
        int newIndex = mIndex + pages;

        setActivePage(newIndex % mDotCount);
    }

    /**
     * Moves forward without wrapping: a step past the end lands on the last page, unless the index
     * is already the last, e.g. index 3, 4 pages, 5 dots gives page 4.
     */
    public void increaseWithLimitBy(int pages) {
        int newIndex = mIndex;

        if ((newIndex + pages) < mDotCount) {
            setActivePage(newIndex + pages);
        } else if (++newIndex < mDotCount) {
            setActivePage(mDotCount - 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every pending advance so the Runnable stops reposting once the view leaves the
        // window.
        mHandler.removeCallbacksAndMessages(null);

        super.onDetachedFromWindow();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero or one page draws nothing.
        if (mDotCount <= 1) {
            return;
        }
        // Each dot gets a slot two active radii wide, so with 3 dots, radius 4 and margin 8 the
        // row is 24+16 = 40px, and in a 100px view it starts at 30, putting centres at 34, 50 and
        // 66.
        final int width = (mDotCount * mRadiusActive * 2) + ((mDotCount - 1) * mDotMargin);
        float left = (getMeasuredWidth() - width) / 2.0f;
        final float top = getMeasuredHeight() / 2;
        Paint paint;
        int radius;

        for (int i = 0; i < mDotCount; i++) {
            final float position = left + mRadiusActive;
            // Normal dots are centred in the same slot, so a smaller normal radius leaves space
            // around them.
            radius = i == mIndex ? mRadiusActive : mRadiusNormal;
            paint = i == mIndex ? mDotActive : mDotNormal;
            canvas.drawCircle(position, top, radius, paint);
            left += (mRadiusActive * 2) + mDotMargin;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming DOWN is what lets the following UP reach this view.
                mIsPressed = true;

                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsPressed) {
                    return super.onTouchEvent(event);
                }
                int x = (int) event.getX();
                int width = (mDotCount * mRadiusActive * 2) + ((mDotCount - 1) * mDotMargin);
                int left = (getMeasuredWidth() - width) / 2;

                // Divides the tap's distance from the row start by the slot pitch, e.g. with the
                // 30px start and 16px pitch above, x = 55 gives 25/16 = slot 1.
                int pressIndex = (x - left) / (mRadiusActive * 2 + mDotMargin);
                if (mDotCount == 0) {
                    return true;
                }

                // Taps before the row step back one page and taps past the last slot step forward
                // one, both wrapping.
                if (pressIndex < 0) {
                    setActivePage((mIndex - 1 + mDotCount) % mDotCount);
                } else if (pressIndex > mDotCount - 1) {
                    setActivePage((mIndex + 1) % mDotCount);
                } else {
                    setActivePage(pressIndex);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    @TargetApi(8)
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible restarts the timer; any other visibility cancels the pending step.
        if (visibility == View.VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the full width offered by the spec and a height of one active dot plus vertical
        // padding, whatever the height spec says.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getPaddingBottom() + getPaddingTop() + (2 * mRadiusActive));
    }

    public void setActiveIndicatorColor(final int color) {
        mDotActive.setColor(color);
    }

    public void setActivePage(int activePage) {
        setActivePage(activePage, true);
    }

    /**
     * Used from the next posting onward; a step already posted keeps its old delay.
     */
    public void setAnimationTimerMs(int milliseconds) {
        this.mAnimatonTime = milliseconds;

    }

    /**
     * A new page count always starts at page 0 without notifying the listener.
     */
    public void setPages(int pages) {
        this.mIndex = 0;
        this.mDotCount = pages;
        restartTimer();
        invalidate();
    }

    public void setProgressChangeListener(final OnIndicatorChangeListener listener) {
        mListener = listener;
    }

    public void start() {
        restartTimer();
    }

    public void stop() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Advances one page with wrap-around, tells the listener with isManualChange false and reposts
     * itself; with one page or fewer it returns without reposting.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (mDotCount <= 1) {
                return;
            }
            mIndex = (mIndex + 1) % mDotCount;
            invalidate();
            if (mListener != null) {
                mListener.onIndicatorValueChanged(PageIndicator.this, mIndex, false);
            }
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, mAnimatonTime);
        }
    };

    /**
     * Stores the index without a range check, restarts the timer, and notifies the listener only
     * when isManualChange is true.
     */
    public void setActivePage(int activePage, boolean isManualChange) {
        mIndex = activePage;
        restartTimer();
        if (mListener != null && isManualChange) {
            mListener.onIndicatorValueChanged(PageIndicator.this, mIndex, true);
        }

        invalidate();
    }

    public interface OnIndicatorChangeListener {
        void onIndicatorValueChanged(PageIndicator widget, int activePage, boolean isManualChange);
    }
}
