/*
 * Keeps an activity in a locked orientation until the device is physically turned to match that
 * lock, then calls the callback. The constructor works out whether the device's natural
 * orientation is landscape. Calling lockLandscape or lockPortrait starts a sensor listener. When a
 * reading comes within 10 degrees of the locked axis, the listener disables itself, and disabling
 * always ends in the callback.
 */
package com.talnemex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.FROYO)
public class OrientationUnlockHelper {
    public interface OrientationUnlockCallback {
        void unlock();
    }

    private static final int MIN_ANGLE_DIFF_TO_UNLOCK = 10;

    private final OrientationUnlockCallback mCallback;
    private final Activity mActivity;

    private OrientationListener mOrientationListener;
    private boolean mIsLandscapeDevice;
    private boolean mLocked;
    private boolean mLockedForLandscape;

    public OrientationUnlockHelper(Activity activity, OrientationUnlockCallback callback) {
        mActivity = activity;
        mCallback = callback;

        final WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        final Configuration configuration = mActivity.getResources().getConfiguration();
        final int orientation = windowManager.getDefaultDisplay().getRotation();
        // True for rotations 0 and 180, where the current configuration equals the natural one.
        final boolean isRotatedDevice = (Surface.ROTATION_0 == orientation) || (Surface.ROTATION_180 == orientation);
        final boolean isConfigPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // For example, a tablet at rotation 0 with a landscape configuration gives true != false,
        // so the device is landscape-natural; a phone at rotation 0 in portrait gives false.
        mIsLandscapeDevice = isRotatedDevice != isConfigPortrait;
    }

    private void lock(boolean lockLandscape) {
        mLocked = true;
        mLockedForLandscape = lockLandscape;
        // A single listener is created lazily and reused on every later lock.
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationListener(mActivity);
        }
        mOrientationListener.enable();
    }

    private void unlock() {
        mLocked = false;
        mCallback.unlock();
    }

    /**
     * Either path reaches unlock exactly once: through the listener's disable override, or
     * directly when no lock ever created a listener.
     */
    public void disable() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        } else {
            unlock();
        }
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void lockLandscape() {
        lock(true);
    }

    public void lockPortrait() {
        lock(false);
    }

    private final class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void disable() {
            super.disable();
            unlock();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) return;
            // When the locked orientation differs from the natural one, the reading is shifted by
            // 90 so that both cases test the same near-0/near-180 window.
            if (mIsLandscapeDevice != mLockedForLandscape) {
                orientation += 90;
            }
            // Folds the angle into 0..180; for example, 359 + 90 = 449 becomes 269, then 89.
            while (orientation > 180) {
                orientation -= 180;
            }
            while (orientation < 0) {
                orientation += 180;
            }
            // Portrait lock on a portrait phone unlocks near 0 or 180 degrees; landscape lock at a
            // reading of 270 becomes 360, then 180, which also unlocks.
            if (orientation < MIN_ANGLE_DIFF_TO_UNLOCK || 180 - orientation < MIN_ANGLE_DIFF_TO_UNLOCK) {
                disable();
            }
        }
    }
}
