/*
 * Scroller whose scroll durations are scaled by a percentage factor. It uses a quintic ease-out
 * curve unless a different interpolator is passed in.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class SpeedModificationScroller extends Scroller {
    public static final int BANNER_SCROLL_SPEED_DECREASE_IN_PERCENT = 350;

    private static final Interpolator DEFAULT_INTERPOLATOR = new Interpolator() {

        @Override
        public float getInterpolation(final float input) {
            float output = input;
            --output;
            // (t−1)^5 + 1 maps 0 to 0 and 1 to 1 and moves fast early, e.g. 0.5 gives 0.96875.
            return output * output * output * output * output + 1.0f;
        }
    };
    /**
     * this default factors are for scrolling
     */
    private int mDurationFactorInPercent = 100;

    public SpeedModificationScroller(final Context context) {
        super(context, DEFAULT_INTERPOLATOR);
    }

    public SpeedModificationScroller(final Context context, final Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * eg. 200% to scroll two times as long
     */
    public void setDurationFactorInPercent(final int factor) {
        // 100 keeps durations unchanged; the value is not checked.
        mDurationFactorInPercent = factor;
    }

    /**
     * scrolls with a default duration of 250 ms, scaled by the duration factor
     */
    @Override
    public void startScroll(final int startX, final int startY, final int dx, final int dy) {
        // With factor 350 the 250 ms default becomes 350 × 250 / 100 = 875 ms; multiplying before
        // dividing keeps integer precision.
        final int duration = 250;
        super.startScroll(startX, startY, dx, dy, mDurationFactorInPercent * duration / 100);
    }

    @Override
    public void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
        // Caller durations are scaled the same way, so 200 ms at 350% runs 700 ms.
        super.startScroll(startX, startY, dx, dy, mDurationFactorInPercent * duration / 100);
    }
}
