/*
 * Shows a brightness or volume level overlay and hides it again after a pause. show() loads the
 * type's min and max icons into two progress bars, sets both to the same progress, fades the view
 * in if needed and schedules the hide 1000 ms later. Each call cancels the pending hide first, so
 * steady updates keep the overlay up. When the hide animation ends, the view becomes INVISIBLE,
 * which lets the next show() fade it in again.
 */
package com.talnemex.utils;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.widgets.BaseImageView;
import com.talnemex.widgets.ImageProgressBar;
import com.talnemex.widgets.PlayerPreference;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class PlayerPreferenceViewHolder implements Animation.AnimationListener {

    /**
     * Keys into PREFERENCE_MAP, passed to show() as preferenceType.
     */
    public static final int PREFERENCE_VOLUME = 1;
    public static final int PREFERENCE_BRIGHTNESS = 0;
    
    /**
     * Milliseconds from the last show() until the hide animation starts.
     */
    private static final int DISPLAY_TIMEOUT = 1000;
    private static final Map<Integer, PlayerPreference> PREFERENCE_MAP = new HashMap<>();
    
    static {
        PREFERENCE_MAP.put(PREFERENCE_BRIGHTNESS, new PlayerPreference(R.drawable.brightness_min,
                R.drawable.brightness_max));
        PREFERENCE_MAP.put(PREFERENCE_VOLUME, new PlayerPreference(R.drawable.volume_min, R.drawable.volume_max));
    }

    private View mView;

    private Animation mHideAnimation;

    private Animation mShowAnimation;

    private ImageProgressBar mViewFull;
    private ImageProgressBar mViewEmpty;

    /**
     * A Handler created without a Looper binds to the constructing thread's Looper, so the holder
     * must be built on a thread that has one, such as the main thread.
     */
    private Handler mHandler = new Handler();

    public PlayerPreferenceViewHolder(final View view) {
        // Animations and visibility apply to the child with id main if present, otherwise to the
        // whole view.
        mView = view.findViewById(R.id.main);
        if (null == mView) {
            mView = view;
        }
        mViewFull = (ImageProgressBar) view.findViewById(R.id.view_full);
        mViewEmpty = (ImageProgressBar) view.findViewById(R.id.view_empty);

        mHideAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.alpha_animation_back);
        mShowAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.alpha_animation);

        // Only the hide animation has a listener, so the view becomes INVISIBLE only after a
        // fade-out, not after a fade-in.
        mHideAnimation.setAnimationListener(this);
        // Stores the holder on the root view so it can be fetched back from the view's tag.
        view.setTag(this);
    }

    /**
     * Used for both brightness and volume.
     */
    private final Runnable mHideBrightness = new Runnable() {

        @Override
        public void run() {
            mView.startAnimation(mHideAnimation);
        }
    };

    @Override
    public void onAnimationEnd(Animation aAnimation) {
        mView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation aAnimation) {
    }

    @Override
    public void onAnimationStart(Animation aAnimation) {
    }

    /**
     * Cancels the pending hide, which leaves the overlay visible until another show() reschedules
     * it.
     */
    public void removeCallback() {
        mHandler.removeCallbacks(mHideBrightness);
    }

    public void show(final int preferenceType, final float progress) {
        // An unknown preferenceType finds no entry and the call does nothing.
        PlayerPreference preference = PREFERENCE_MAP.get(preferenceType);
        if (null != preference) {
            removeCallback();
            final Picasso picasso = BaseImageView.getPicasso(ApplicationBase.getInstance());
            // The full bar shows the max icon and the empty bar shows the min icon, both at the
            // same progress.
            picasso.load(preference.maxIconId).into(mViewFull);
            picasso.load(preference.minIconId).into(mViewEmpty);
            mViewFull.setProgress(progress);
            mViewEmpty.setProgress(progress);
            // The show animation starts only when the view is not already visible, so updates do
            // not restart it. A running hide animation is replaced by it, so the hide never ends
            // (clearAnimation would still fire its end, posted, and hide the indicator).
            if (mView.getVisibility() != View.VISIBLE || mView.getAnimation() == mHideAnimation) {
                mView.setVisibility(View.VISIBLE);
                mView.startAnimation(mShowAnimation);
            }
            // Because each call removed the previous post first, the overlay hides 1000 ms after
            // the most recent call.
            mHandler.postDelayed(mHideBrightness, DISPLAY_TIMEOUT);
        }
    }
}
