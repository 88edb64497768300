/*
 * Image view that shows only part of its image according to progress, by clipping the canvas to a
 * rectangle before the image draws. The orientation comes from the progress_orientation attribute,
 * and setProgress stores a fraction and redraws the view.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageProgressBar extends AppCompatImageView {
    /**
     * Read as a fraction of the width or height; setProgress stores it exactly as given.
     */
    private float mProgress = 0; // % from 0f to 1f
    private Orientation mOrientation = Orientation.LeftToRight;

    private enum Orientation{
        LeftToRight, RightToLeft, TopToBottom, BottomToTop
    }

    public ImageProgressBar(Context context) {
        super(context);
    }

    public ImageProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, 0, 0);
        try {
            // Values 0 to 3 map to the four orientations in declaration order, and any other value
            // keeps LeftToRight.
            final int orientation = a.getInteger(R.styleable.ImageProgressBar_progress_orientation, 0);
            switch (orientation) {
                case 0:
                    mOrientation = Orientation.LeftToRight;
                    break;
                case 1:
                    mOrientation = Orientation.RightToLeft;
                    break;
                case 2:
                    mOrientation = Orientation.TopToBottom;
                    break;
                case 3:
                    mOrientation = Orientation.BottomToTop;
                    break;
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int y = getHeight();
        final int x = getWidth();

        switch (mOrientation) {
            case LeftToRight:
                // Example for a 200-pixel-wide view at progress 0.25: (int) (200 * 0.25) = 50, so
                // LeftToRight keeps 0 to 150. RightToLeft uses (int) (200 * 0.75) = 150 and keeps
                // 150 to 200.
                canvas.clipRect( 0, 0, x - (int) (x * mProgress), y);
                break;
            case RightToLeft:
                canvas.clipRect((int) (x * (1 - mProgress)), 0, x, y);
                break;
            case TopToBottom:
                canvas.clipRect(0, 0, x, y - (int) (y * mProgress));
                break;
            case BottomToTop:
                canvas.clipRect(0, (int) (y * (1 - mProgress)), x, y);
                break;
        }
        // The image draws inside the clip, so the area outside it stays empty.
        super.onDraw(canvas);
    }

    public void setProgress(float mProgress) {
        this.mProgress = mProgress;
        invalidate();
    }
}
