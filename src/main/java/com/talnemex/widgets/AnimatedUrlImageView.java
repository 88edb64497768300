/*
 * UrlImageView that replays an optional animation, read from the image_animation attribute. The
 * animation plays whenever the view becomes visible and whenever a drawable is set while it is
 * visible.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimatedUrlImageView extends UrlImageView {

    private Animation mAnimation;

    public AnimatedUrlImageView(final Context context) {
        super(context);
    }

    public AnimatedUrlImageView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedUrlImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, com.talnemex.baselib.R.styleable.AnimatedUrlImageView, 0, 0);
        // A resource id of 0 means the attribute is absent, so mAnimation stays null and the view
        // never animates.
        int fadeInAnimationId = a.getResourceId(com.talnemex.baselib.R.styleable.AnimatedUrlImageView_image_animation, 0);
        a.recycle();

        if (fadeInAnimationId != 0) {
            mAnimation = AnimationUtils.loadAnimation(getContext(), fadeInAnimationId);
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The visibility passed here belongs to changedView, which may be an ancestor, so the
        // animation restarts each time the view is shown again.
        if (visibility == View.VISIBLE) {
            if (mAnimation != null) {
                startAnimation(mAnimation);
            }
        }
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        
        // Only this view's own visibility is checked; a hidden view takes the drawable without
        // animating and relies on onVisibilityChanged when it is shown.
        if (getVisibility() == View.VISIBLE) {
            if (mAnimation != null) {
                startAnimation(mAnimation);
            }
        }
    }
}
