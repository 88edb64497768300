/*
 * Clips a frame layout's children to rounded corners, either all four or a chosen subset given as
 * a bit mask in the corner attribute. The radius and mask are read once in the three-argument
 * constructor. dispatchDraw then clips the canvas before the children draw, so the rounding
 * applies to the children and not to anything this view draws earlier. A positive radius also
 * moves the view to a software layer when hardware acceleration is available.
 */
package com.talnemex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.utils.ApiHelper;

public class CornerFrameLayout extends AspectFrameLayout {

    /**
     * The corner bits are 1, 2, 4 and 8, clockwise from the top-left, so FLAG_ALL is 15.
     */
    private static final int FLAG_LEFT_TOP = 1;
    private static final int FLAG_RIGHT_TOP = FLAG_LEFT_TOP << 1;
    private static final int FLAG_RIGHT_BOTTOM = FLAG_RIGHT_TOP << 1;
    private static final int FLAG_LEFT_BOTTOM = FLAG_RIGHT_BOTTOM << 1;
    private static final int FLAG_ALL = FLAG_LEFT_TOP | FLAG_RIGHT_TOP | FLAG_RIGHT_BOTTOM | FLAG_LEFT_BOTTOM;

    private float mCornerRadius;
    private int mCornerFlags = FLAG_ALL;

    private Path mClipPath = new Path();
    private RectF mRect = new RectF();

    public CornerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerFrameLayout(Context context) {
        super(context);
    }


    public CornerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CornerFrameLayout, 0, 0);
        try {
            mCornerRadius = a.getDimension(R.styleable.CornerFrameLayout_cornerRadius, 0);
            mCornerFlags = a.getInt(R.styleable.CornerFrameLayout_corner, FLAG_ALL);
        } finally {
            a.recycle();
        }

        // Skipped in layout preview and when the radius is zero, since no clipping happens then.
        if (!isInEditMode()
                && mCornerRadius > 0
                && ApiHelper.HAS_HARDWARE_ACCELERATION) {
            setupHwAcceleration();
        }
    }

    /**
     * Clips the canvas to a round rectangle.
     */
    private void round(Canvas canvas, float radius, float left, float top, float right, float bottom) {
        try {
            mClipPath.reset();
            mRect.set(left, top, right, bottom);
            mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
            canvas.clipPath(mClipPath);
        } catch (UnsupportedOperationException e) {
            // clipping by path is not supported on this canvas; draw without rounding
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupHwAcceleration() {
        // A software layer makes clipPath run on a software canvas instead of the hardware one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mCornerRadius > 0) {
            if (mCornerFlags == FLAG_ALL) {
                round(canvas, mCornerRadius, 0, 0, getWidth(), getHeight());
            } else {
                if (isFlag(mCornerFlags, FLAG_LEFT_TOP)) {
                    // Each single-corner clip stretches the round rect past the view by the radius
                    // on the two far sides, so only that corner's curve lands inside the view.
                    // Example: radius 10 on a 100 by 50 view gives the rect 0,0,110,60, which
                    // leaves only the top-left corner rounded. When several corners are selected,
                    // their clips intersect.
                    round(canvas, mCornerRadius, 0, 0, getWidth() + mCornerRadius, getHeight() + mCornerRadius);
                }
                if (isFlag(mCornerFlags, FLAG_RIGHT_TOP)) {
                    round(canvas, mCornerRadius, -mCornerRadius, 0, getWidth(), getHeight() + mCornerRadius);
                }
                if (isFlag(mCornerFlags, FLAG_RIGHT_BOTTOM)) {
                    round(canvas, mCornerRadius, -mCornerRadius, -mCornerRadius, getWidth(), getHeight());
                }
                if (isFlag(mCornerFlags, FLAG_LEFT_BOTTOM)) {
                    round(canvas, mCornerRadius, 0, -mCornerRadius, getWidth() + mCornerRadius, getHeight());
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * True when any bit of flag is set in mask.
     */
    private static boolean isFlag(int mask, int flag) {
        return (mask & flag) > 0;
    }
}
