package com.talnemex.widgets;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Component, responsible for automatic view sizing using constant aspect_ratio.
 * If view layout_param width = WRAP_CONTENT and height = MATCH_PARENT,
 * responsible for automatic calculating width using {@link ViewSizeController#onMeasure(int, int)}.
 * If view layout_param width = MATCH_PARENT and height = WRAP_CONTENT
 * responsible for automatic calculating height in {@link ViewSizeController#onLayout(boolean, int, int, int, int)}.
 * Also automatically calculating layout dimensions: see {@link ViewSizeController#checkSize(int, int, float, float)}
 * Constants, bounded with layout params, used to quick detect direction, width or height needed to calculation
 */
public class ViewSizeController {
    private static final int CALC_HEIGHT = 2;
    private static final int CALC_WIDTH = 1;
    private static final int IGNORE = 0;
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Tolerance in pixels on each side of the width. Example: aspect 16/9 (about 1.778) with
     * height 405 accepts widths 718 through 722, since 717/405 to 723/405 still brackets 1.778.
     */
    private static final int PIXEL_OFFSET = 3;
    private final View mView;
    // Min and max values. If view dimension matches that boundaries, it width and height will be calculated
    private float mAspectRatio;
    private float mMaxAspectRatio;
    /** result of this controller, assigned on first calculation */
    private Layout mLayout;
    /** result of this controller, assigned on first calculation */
    private Size mSize;
    /** quick access to calculation direction. See {@link ViewSizeController#onLayout(boolean, int, int, int, int)}  */
    private int mCalcMode;


    public static class Layout {
        private int top;
        private int bottom;
        private int left;
        private int right;


        public Layout(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }


        public int getBottom() {
            return bottom;
        }


        public int getLeft() {
            return left;
        }


        public int getRight() {
            return right;
        }


        public int getTop() {
            return top;
        }
    }

    public static class Size {
        private int width;
        private int height;


        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }


        public int getHeightMeasuredSpec() {
            return height;
        }


        public int getWidthMeasuredSpec() {
            return width;
        }
    }


    public ViewSizeController(View v, AttributeSet attrs) {
        final TypedArray a = v.getContext()
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ViewSize, 0, 0);
        mView = v;
        try {
            mAspectRatio = a.getFloat(R.styleable.ViewSize_aspect_ratio, 0.0f);
            mMaxAspectRatio = a.getFloat(R.styleable.ViewSize_max_aspect_ratio, 0.0f);
        } finally {
            a.recycle();
        }
    }


    /**
     * Quick calculates view calculation direction
     * @return {@link ViewSizeController#IGNORE}, {@link ViewSizeController#CALC_WIDTH} or {@link ViewSizeController#CALC_HEIGHT}
     */
    private int calcMeasureMode(View v) {
        // With neither ratio set there is nothing to derive, so the parent walk is skipped.
        if (mAspectRatio <= 0.0f && mMaxAspectRatio <= 0.0f) {
            return IGNORE;
        }
        final ViewGroup.LayoutParams params = v.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = params;
        View view = v;
        int width = MATCH_PARENT;
        int height = MATCH_PARENT;
        // Search for first parent, that has fixed width or height
        while (layoutParams != null) {
            width = layoutParams.width;
            height = layoutParams.height;
            layoutParams = null;
            if (width == MATCH_PARENT && height == MATCH_PARENT) {
                final ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    view = (ViewGroup) parent;
                    layoutParams = view.getLayoutParams();
                }
            }
        }
        final boolean widthWrapContept = (width == WRAP_CONTENT);
        final boolean heightWrapContent = (height == WRAP_CONTENT);
        // A mode is chosen only when exactly one dimension is WRAP_CONTENT. Both or neither gives
        // IGNORE.
        if (heightWrapContent && !widthWrapContept) {
            return CALC_HEIGHT;
        }
        if (!heightWrapContent && widthWrapContept) {
            return CALC_WIDTH;
        }
        return IGNORE;
    }


    /**
     * Checks if view dimensions fully matched to allowed aspect ratio
     * @return true, if size OK
     */
    private boolean checkSize(int width, int height, float aspectRatio, float maxAspectRatio) {
        // A zero dimension counts as not OK, so onLayout goes on to recalculate.
        if (height == 0 || width == 0) return false;
        if (aspectRatio == 0.0f && maxAspectRatio == 0.0f) return false;
        if (aspectRatio > 0.0f) {
            // Use PIXEL_OFFSET hardcoded value, to allows 719 & 720 dimension validate
            if ((width - PIXEL_OFFSET) / (float) height > aspectRatio) return false;
            if ((width + PIXEL_OFFSET) / (float) height < aspectRatio) return false;
        }
        // The max ratio only caps width/height. Narrower shapes always pass this check.
        return !(maxAspectRatio > 0.0f && width / (float) height > maxAspectRatio);
    }


    /**
     * Reuses one Layout instance, so each call overwrites the previously returned object. Callers
     * must read the values before the next call.
     */
    private Layout getLayout(int left, int top, int right, int bottom) {
        if (mLayout == null) {
            mLayout = new Layout(left, top, right, bottom);
        } else {
            mLayout.top = top;
            mLayout.bottom = bottom;
            mLayout.left = left;
            mLayout.right = right;
        }
        return mLayout;
    }


    /**
     * Reuses one Size instance, like getLayout. It holds measure specs, not plain pixel sizes.
     */
    private Size getSize(int width, int height) {
        if (mSize == null) {
            mSize = new Size(width, height);
        } else {
            mSize.width = width;
            mSize.height = height;
        }
        return mSize;
    }


    /**
     * Relies on mCalcMode from the latest onMeasure. Before any onMeasure it is 0 (IGNORE), so
     * this returns null. Null means keep the given bounds.
     */
    public Layout onLayout(boolean change, int left, int top, int right, int bottom) {
        if (mCalcMode == IGNORE) {
            return null;
        }
        final int width = right - left;
        final int height = bottom - top;
        if (checkSize(width, height, mAspectRatio, mMaxAspectRatio)) {
            return null;
        }
        // aspect_ratio takes precedence; max_aspect_ratio is used only when aspect_ratio is 0.
        // Example: width 720, ratio 1.6 gives bottom = top + 450. The cast truncates any fraction.
        float ratio = (mAspectRatio == 0) ? mMaxAspectRatio : mAspectRatio;
        if (mCalcMode == CALC_HEIGHT) {
            bottom = (int) (top + width / ratio);
            return getLayout(left, top, right, bottom);
        }
        if (mCalcMode == CALC_WIDTH) {
            right = (int) (left + height * ratio);
            return getLayout(left, top, right, bottom);
        }
        return null;
    }


    /**
     * Recomputes the mode on every pass, so ratio or layout param changes apply here. Returns null
     * when the known dimension is not EXACTLY or is 0.
     */
    public Size onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mCalcMode = calcMeasureMode(mView);
        if (mCalcMode == IGNORE) {
            return null;
        }
        final float ratio = (mAspectRatio == 0) ? mMaxAspectRatio : mAspectRatio;
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (mCalcMode == CALC_HEIGHT && widthMode == View.MeasureSpec.EXACTLY) {
            final int w = View.MeasureSpec.getSize(widthMeasureSpec);
            if (w == 0) {
                return null;
            }
            // Example: w 1280 with ratio 16/9 gives h 720, truncated toward zero.
            final int h = (int) (w / ratio);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            return getSize(widthMeasureSpec, heightMeasureSpec);
        }
        if (mCalcMode == CALC_WIDTH && heightMode == View.MeasureSpec.EXACTLY) {
            final int h = View.MeasureSpec.getSize(heightMeasureSpec);
            if (h == 0) {
                return null;
            }
            final int w = (int) (h * ratio);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            return getSize(widthMeasureSpec, heightMeasureSpec);
        }
        return null;
    }


    /**
     * @param aspectRatio width * 1.0 / height
     */
    public void setAspectRatio(float aspectRatio) {
        this.mAspectRatio = aspectRatio;
    }


    public void setMaxAspectRatio(float maxAspectRatio) {
        this.mMaxAspectRatio = maxAspectRatio;
    }


    /**
     * Both ratios start at 0, so the controller returns null until a setter supplies a positive
     * ratio.
     */
    public ViewSizeController(View v) {
        mView = v;
        mAspectRatio = 0.0f;
        mMaxAspectRatio = 0.0f;
    }

}
