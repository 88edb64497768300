package com.talnemex.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Gives a view an alpha on platforms whose View has no setAlpha (before API 11): the proxy is an
 * endless animation attached to the view, which applies the alpha at every draw.
 */
public final class AnimatorProxy extends Animation {

    /**
     * One proxy per view, so repeated wraps change the same alpha.
     */
    private static final WeakHashMap<View, AnimatorProxy> PROXIES = new WeakHashMap<View, AnimatorProxy>();

    private final WeakReference<View> mView;
    private float mAlpha = 1f;

    /**
     * @return the proxy of the view, created and attached on first use
     */
    public static AnimatorProxy wrap(View view) {
        AnimatorProxy proxy = PROXIES.get(view);
        // A proxy replaced by another animation is attached again.
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new AnimatorProxy(view);
            PROXIES.put(view, proxy);
        }
        return proxy;
    }

    private AnimatorProxy(View view) {
        // Zero duration with fill after keeps the transformation applied once it has started.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        mView = new WeakReference<View>(view);
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * @param alpha from 0 (transparent) to 1 (opaque)
     */
    public void setAlpha(float alpha) {
        if (mAlpha != alpha) {
            mAlpha = alpha;
            View view = mView.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mView.get() != null) {
            t.setAlpha(mAlpha);
        }
    }
}
