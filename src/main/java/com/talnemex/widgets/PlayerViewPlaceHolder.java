/*
 * Lays children out against the full landscape display rectangle instead of this view's own
 * bounds. It shifts them by the view's own offset so they land at fixed display positions. The
 * display size is read once at construction, with the shorter side as height and the longer as
 * width. It grows, and is saved to preferences, whenever a layout pass reports larger bounds.
 * Portrait passes, where width is below height, place no children, and gravity is applied as in
 * FrameLayout but without padding.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libdeviceutils.DisplayUtils;
import com.talnemex.utils.LogTv;

public class PlayerViewPlaceHolder extends FrameLayout {
    private static final String TAG = "PlayerViewPlaceHolder";

    /**
     * Shorter display side in pixels; onLayout only ever raises it.
     */
    protected int mDisplayH;
    /**
     * Longer display side in pixels; onLayout only ever raises it.
     */
    protected int mDisplayW;
    private static final int DEFAULT_CHILD_GRAVITY = Gravity.TOP | Gravity.START;

    public PlayerViewPlaceHolder(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerViewPlaceHolder(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final Point dispSize = DisplayUtils.getDisplaySize(ApplicationBase.getInstance());
        mDisplayH = Math.min(dispSize.x, dispSize.y);
        mDisplayW = Math.max(dispSize.x, dispSize.y);
    }

    public PlayerViewPlaceHolder(final Context context) {
        this(context, null);
    }

    /**
     * Saves the smaller side under the height key and the larger under the width key; a square
     * size is not saved.
     */
    private void saveSizePreferences(final int dispW, final int dispH) {
        if (dispH == dispW) {
            return;
        }
        final int maxDispSize = Math.max(dispW, dispH);
        final int minDispSize = Math.min(dispW, dispH);
        PreferenceUtil.setInt("dispHv2", minDispSize);
        PreferenceUtil.setInt("dispWv2", maxDispSize);
    }

    /**
     * Overridable hook for the height used when placing a child; the measured height by default.
     */
    protected int getChildHeight(final View child) {
        return child.getMeasuredHeight();
    }

    protected int getChildWidth(final View child) {
        return child.getMeasuredWidth();
    }

    protected Point getGlobalOffset() {
        final Point p = new Point();
        getGlobalVisibleRect(new Rect(), p); // return absolute left/top in second
        // parameter
        return p;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onLayout(boolean changed, int left, final int top, int right, final int bottom) {
        // right/bottom are taken as the display size; children are placed in screen coordinates
        int width = right;
        int height = bottom;

        if (width < height) {
            return; // в портретном режиме ничего не делать
        }
        // This view's offset in root coordinates, subtracted from every child position below.
        final Point offset = getGlobalOffset();

        // Each side is raised and saved on its own, so one pass can write preferences twice.
        if (height > mDisplayH) {
            mDisplayH = height;
            saveSizePreferences(mDisplayW, mDisplayH);
        }

        if (width > mDisplayW) {
            mDisplayW = width;
            saveSizePreferences(mDisplayW, mDisplayH);
        }

        height = mDisplayH;
        width = mDisplayW;

        final int paddingLeft = 0;
        final int paddingTop = 0;
        final int paddingRight = 0;
        final int paddingBottom = 0;

        final int count = getChildCount();
        final int parentLeft = paddingLeft;
        final int parentRight = width - paddingRight;

        final int parentTop = paddingTop;
        final int parentBottom = height - paddingBottom;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final LayoutParams params = (LayoutParams) child.getLayoutParams();

                final int childWidth = getChildWidth(child);
                final int childHeight = getChildHeight(child);

                int childLeft;
                int childTop;

                int gravity = params.gravity;
                // FrameLayout.LayoutParams uses −1 for no gravity set, which here means top-left.
                if (gravity == -1) {
                    gravity = DEFAULT_CHILD_GRAVITY;
                }

                // The mask keeps only the absolute bits, so START resolves to LEFT and END to
                // RIGHT whatever the layout direction.
                final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                switch (horizontalGravity) {
                case Gravity.CENTER_HORIZONTAL:
                    // Centres across the whole display width, e.g. (0 + 1920 − 200) / 2 = 860 for
                    // a 200px child.
                    childLeft = (parentLeft + parentRight - childWidth) / 2;
                    break;

                case Gravity.RIGHT:
                    childLeft = parentRight - childWidth - params.rightMargin;
                    break;

                case Gravity.LEFT:
                default:
                    childLeft = parentLeft + params.leftMargin;
                }

                switch (verticalGravity) {
                case Gravity.TOP:
                    childTop = parentTop + params.topMargin;
                    break;

                case Gravity.CENTER_VERTICAL:
                    childTop = (parentTop + parentBottom - childHeight) / 2;
                    break;

                case Gravity.BOTTOM:
                    childTop = parentBottom - childHeight - params.bottomMargin;
                    break;

                default:
                    childTop = parentTop + params.topMargin;
                }

                // Converts display positions to this view's coordinates, e.g. a bottom-aligned
                // 100px child on a 1080px display sits at 980, and with the view 100px from the
                // top it is laid out at 880.
                childLeft -= offset.x;
                childTop -= offset.y;

                final int childRight = childLeft + childWidth;
                final int childBottom = childTop + childHeight;

                LogTv.d(TAG, "layout: " + childLeft + "/" + childTop + "/" + childRight + "/" + childBottom
                        + " gravity: hor/vert - " + horizontalGravity + "/" + verticalGravity);
                child.layout(childLeft, childTop, childRight, childBottom);

            }
        }
    }
}
