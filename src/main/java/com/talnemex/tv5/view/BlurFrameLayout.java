/*
 * FrameLayout that shows a blurred copy of one child inside another child. Both children are found
 * by ids from XML attributes as they are added. setBlur(true) renders the blurred child into a 4x
 * downscaled bitmap over the layout's background, samples a rough main colour, blurs the bitmap on
 * an AsyncTask and sets the result as the holder's background. Disabling blur, or detaching the
 * layout, clears that background.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnemex.tv5.R;
import com.talnemex.tv5.utils.BlurUtil;

public class BlurFrameLayout extends FrameLayout {

    private int mBlurRadius = 3;
    private int mBluredId = -1;
    private int mHolderId = -1;
    private boolean mBlurEnabled;
    private View mBluredView;
    private View mBlurHolder;
    private int mMainBlurredColor = 0;


    public BlurFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.BlurFrameLayout, 0, 0);
        try {
            // A missing radius attribute gives 0, replacing the field's initial value of 3.
            mBlurRadius = a.getInt(R.styleable.BlurFrameLayout_frame_blur_radius, 0);
            mBluredId = a.getResourceId(R.styleable.BlurFrameLayout_blured_item, -1);
            mHolderId = a.getResourceId(R.styleable.BlurFrameLayout_blured_item_holder, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // Matching happens as children are added; until both ids have been seen, setBlur only
        // stores the flag.
        if (child.getId() == mBluredId) {
            mBluredView = child;
        } else if (child.getId() == mHolderId) {
            mBlurHolder = child;
        }
    }

    private void setViewBlured() {

        // Downscale 4 turns a 400x200 view into a 100x50 bitmap; a zero-sized view yields null and
        // nothing further happens.
        Bitmap bmp = drawViewToBitmap(null, mBluredView, mBluredView.getWidth(), mBluredView.getHeight(), 4, getBackground());
        if (bmp == null) {
            return;
        }

        // Shrinking to 3x3 and reading the centre pixel gives an approximate dominant colour of
        // the whole image.
        Bitmap verySmallBmp = Bitmap.createScaledBitmap(bmp, 3, 3, true);
        mMainBlurredColor = verySmallBmp.getPixel(1, 1);
        verySmallBmp.recycle();


        new AsyncTask<Bitmap, Void, Bitmap>() {

            private Bitmap bmpToBlur = null;

            @Override
            protected Bitmap doInBackground(Bitmap... args) {
                // The input bitmap is kept so it can be recycled once the blurred copy exists.
                bmpToBlur = args[0];
                return BlurUtil.fastblur(getContext(), bmpToBlur, mBlurRadius);
            }

            @Override
            protected void onPostExecute(Bitmap res) {
                // The flag is checked again because blur may have been turned off while the task
                // ran; then the new bitmap is recycled instead of shown.
                if (mBlurEnabled) {
                    mBlurHolder.setVisibility(View.VISIBLE);
                    mBlurHolder.setBackgroundDrawable(new BitmapDrawable(getResources(), res));
                } else {
                    if (res != null && !res.isRecycled()) {
                        res.recycle();
                    }
                }

                if (bmpToBlur != null && !bmpToBlur.isRecycled()) {
                    bmpToBlur.recycle();
                }
            }
        }.execute(bmp);
    }

    public Bitmap drawViewToBitmap(Bitmap aBmp, View view, int w, int h, int downScale, Drawable bg) {
        // A zero dimension returns the passed-in bitmap unchanged, which may be null.
        if (w == 0 || h == 0) {
            return aBmp;
        }
        final float factor = 1f / downScale;
        final int oldH = view.getHeight();
        // The view is laid out at the requested size for drawing; its original height is restored
        // afterwards.
        view.layout(0, 0, w, h);
        int scaledW = (int) (w * factor);
        int scaledH = (int) (h * factor);
        float scale = 1f / downScale;
        // Small views fall back to full size, e.g. w = 3 with downScale 4 gives scaledW 0, so the
        // bitmap stays 3 pixels wide and unscaled.
        if (scaledW == 0 || scaledH == 0) {
            scaledW = w;
            scaledH = h;
            scale = 1f;
            downScale = 1;
        }
        Bitmap bmp;
        // A passed-in bitmap is reused only when its size matches the scaled size exactly.
        if (aBmp != null && aBmp.getWidth() == scaledW && aBmp.getHeight() == scaledH) {
            bmp = aBmp;
        } else {
            bmp = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888);
        }
        final Canvas c = new Canvas(bmp);
        // Scaled first, so the background drawn at w x h lands downscaled in the bitmap.
        if (downScale > 1)
            c.scale(scale, scale);
        if (bg != null) {
            bg.setBounds(new Rect(0, 0, w, h));
            bg.draw(c);
        } else {
            // Without a background the bitmap is first filled with the black colour resource.
            c.drawColor(getResources().getColor(R.color.black));
        }
        view.draw(c);
        //restore the original height
        view.layout(0, 0, w, oldH);
        return bmp;
    }

    public View getBlurHolder() {
        return mBlurHolder;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the blurred bitmap drawable from the holder when the layout leaves the window.
        if (mBlurHolder != null) {
            mBlurHolder.setBackgroundDrawable(null);
        }
    }

    public void setBlur(boolean blur) {
        mBlurEnabled = blur;

        if (mBluredView != null && mBlurHolder != null) {
            if (mBlurEnabled) {
                setViewBlured();
            } else {
                mBlurHolder.setVisibility(INVISIBLE);
                mBlurHolder.setBackgroundDrawable(null);
            }
        }
    }
}
