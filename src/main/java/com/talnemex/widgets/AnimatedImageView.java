/*
 * Image view that animates bitmap changes when a fade animation is configured in XML. The first
 * bitmap plays the loaded animation. Replacing an existing image cross-fades old to new with a
 * TransitionDrawable, and a delayed runnable later swaps in the plain new drawable. A BitmapShader
 * on a shared paint follows the current bitmap and is cleared during the cross-fade. Both
 * setImageBitmap and detaching cancel the pending runnable.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

public class AnimatedImageView extends AppCompatImageView {

    public static final int CROSS_FADE_DURATION = 200;

    /**
     * Filtering and dithering smooth scaled bitmap drawing; setAlpha and setImageBitmap keep this
     * paint's alpha and shader current.
     */
    protected final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Shader over the latest bitmap, or null when the bitmap was null.
     */
    protected BitmapShader mBitmapShader;

    protected Animation mAnimation;
    protected int mAlphaValue = 255;

    /**
     * Drawable of the incoming bitmap while a cross-fade runs; non-null means a transition has not
     * been finished.
     */
    private BitmapDrawable mTemporaryDrawable;

    /**
     * Finishes a cross-fade, but only if a TransitionDrawable is still shown and an incoming
     * drawable exists, so a repeated or stale run does nothing.
     */
    private Runnable mFinishFadeRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable drawable = getDrawable();
            if (drawable != null && drawable instanceof TransitionDrawable && mTemporaryDrawable != null) {
                setImageDrawable(mTemporaryDrawable);
                mBitmapPaint.setShader(mBitmapShader);
                mTemporaryDrawable = null;
            }
        }
    };

    public AnimatedImageView(final Context context) {
        super(context);
    }

    public AnimatedImageView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A resource id of 0 means no animation; mAnimation then stays null and setImageBitmap
        // swaps images directly.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatedImageView, 0, 0);
        int fadeInAnimationId = a.getResourceId(R.styleable.AnimatedImageView_animation, 0);
        a.recycle();

        if (fadeInAnimationId != 0) {
            mAnimation = AnimationUtils.loadAnimation(getContext(), fadeInAnimationId);
        }
    }

    protected void animateFade() {
        if (mAnimation != null && getVisibility() == View.VISIBLE) {
            startAnimation(mAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the posted finish and runs it at once, so a detached view keeps the plain new
        // drawable rather than the transition.
        removeCallbacks(mFinishFadeRunnable);
        mFinishFadeRunnable.run();
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setAlpha(final int alpha) {
        mBitmapPaint.setAlpha(alpha);
        super.setAlpha(alpha);
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        removeCallbacks(mFinishFadeRunnable);

        // With no bitmap or no animation configured, the image is switched immediately without
        // fading.
        if (bitmap == null || mAnimation == null) {
            super.setImageBitmap(bitmap);

            mBitmapShader = (bitmap == null)? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapPaint.setShader(mBitmapShader);
            mTemporaryDrawable = null;
        } else {           
            Drawable oldDrawable = getDrawable();            
            mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            // No earlier image to blend from, so the bitmap is shown at once and the load
            // animation plays.
            if (oldDrawable == null) {
                super.setImageBitmap(bitmap);
                mBitmapPaint.setShader(mBitmapShader);
                mTemporaryDrawable = null;
                animateFade();                
            } else {
                mBitmapPaint.setShader(null);
                // If an earlier cross-fade was cut short, its incoming drawable becomes the start
                // layer, so the fade goes from the newest image instead of nesting transitions.
                if (mTemporaryDrawable != null) {
                    super.setImageDrawable(mTemporaryDrawable);
                }
                oldDrawable = getDrawable();
                mTemporaryDrawable = new BitmapDrawable(getResources(), bitmap);
                TransitionDrawable d = new TransitionDrawable(new Drawable[] {oldDrawable, mTemporaryDrawable});
                super.setImageDrawable(d);
                d.startTransition(CROSS_FADE_DURATION);                              
                // Runs 50 ms after the 200 ms transition ends, at 250 ms, to replace the two-layer
                // drawable with the plain new one.
                postDelayed(mFinishFadeRunnable, CROSS_FADE_DURATION + 50);
            }
        }
    }
}
