/*
 * Draws a progress indicator as two shapes that share the left edge: a filled triangle whose top
 * edge and height scale with the progress, and a stroked outline joining that triangle to the
 * full-progress one. setProgress computes both three-point lists from the current size and
 * padding, then invalidates. onDraw only renders those cached points, so the view draws nothing
 * until setProgress has been called at least once. Colors and stroke width come from the
 * BandwidthProgressView styleable, read in the three-argument constructor.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public class BandwidthProgressView extends View {
    private Paint mPaint = new Paint();

    private int mProgressColor = Color.WHITE;
    private int mBackColor = Color.WHITE;

    private int mStrokeWidth;
    private int mShiftFromRight;

    private Path path = new Path();
    /**
     * Each list holds three points in a fixed order: top-left, bottom-left, then the right end of
     * the top edge. onDraw reads them by these indices.
     */
    private ArrayList<Point> mProgressPoints = new ArrayList<Point>();
    private ArrayList<Point> mBackPoints = new ArrayList<Point>();
    private int mShiftFromTop;

    private int mProgress = MAX_PROGRESS;
    private static final int MAX_PROGRESS = 100;

    public BandwidthProgressView(Context context) {
        super(context);
    }

    public BandwidthProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BandwidthProgressView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BandwidthProgressView,
                0, 0);

        try {
            mProgressColor = a.getColor(R.styleable.BandwidthProgressView_progressColor, Color.WHITE);
            mBackColor = a.getColor(R.styleable.BandwidthProgressView_backColor, Color.WHITE);
            mStrokeWidth = a.getDimensionPixelSize(R.styleable.BandwidthProgressView_strokeWidth, 1);
        } finally {
            a.recycle();
        }

        // The right end of the top edge can reach at most the view width minus the stroke width
        // minus one pixel.
        mShiftFromRight = mStrokeWidth + 1;
    }


    /**
     * Builds the three points for a given progress. Example: height 100, no bottom padding,
     * mShiftFromTop 0 and mProgress 40 give y = 100 * 60 / 100 = 60. With width 200 and stroke 2,
     * the right point is x = 197 * 40 / 100 = 78 by integer division. At MAX_PROGRESS, y is
     * mShiftFromTop directly.
     */
    private ArrayList<Point> updatePoints(int progress) {
        ArrayList<Point> points = new ArrayList<Point>();

        int y;
        if (progress == MAX_PROGRESS) {
            y = mShiftFromTop;
        } else {
            y = mShiftFromTop + (getHeight() - getPaddingBottom() - mShiftFromTop)
                    * (MAX_PROGRESS - mProgress) / MAX_PROGRESS;
        }

        points.add(new Point(0, y));
        points.add(new Point(0, getHeight() - getPaddingBottom()));
        points.add(new Point((getWidth() - mShiftFromRight) * progress / MAX_PROGRESS, y));

        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //nothing to draw until points are updated
        if (mProgressPoints.isEmpty() || mBackPoints.isEmpty()) {
            return;
        }

        // The background outline is stroked only, so its interior stays transparent.
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mBackColor);

        //prepare path
        path.reset();

        //first point of progress
        path.moveTo(mProgressPoints.get(0).x, mProgressPoints.get(0).y);
        //first point of MAX_PROGRESS
        path.lineTo(mBackPoints.get(0).x, mBackPoints.get(0).y);
        //main point of MAX_PROGRESS
        path.lineTo(mBackPoints.get(2).x, mBackPoints.get(2).y);
        //main point of progress
        path.lineTo(mProgressPoints.get(2).x, mProgressPoints.get(2).y);
        path.close();

        //draw back progress
        canvas.drawPath(path, mPaint);

        //draw main progress
        path.reset();

        // The progress triangle runs down the left edge, across to the right end of its top edge,
        // and back to the start.
        path.moveTo(mProgressPoints.get(0).x, mProgressPoints.get(0).y);
        path.lineTo(mProgressPoints.get(1).x, mProgressPoints.get(1).y);
        path.lineTo(mProgressPoints.get(2).x, mProgressPoints.get(2).y);
        path.lineTo(mProgressPoints.get(0).x, mProgressPoints.get(0).y);
        path.close();


        mPaint.setColor(mProgressColor);
        // The triangle is filled first, then stroked in the same color, so its edges get the
        // configured stroke width on top of the fill.
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, mPaint);
    }

    public void setColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        LogTv.d(this, "setProgress: this = ", this, " progress = ", progress);
        mProgress = progress;
        // Both lists are recomputed here from the current size, and the full-progress list serves
        // as the reference outline. A later size change does not move the points until setProgress
        // runs again.
        mProgressPoints = updatePoints(mProgress);
        mBackPoints = updatePoints(MAX_PROGRESS);
        LogTv.d(this, "mProgressPoints = ", mProgressPoints, " mBackPoints =  ", mBackPoints);
        invalidate();
    }
}
