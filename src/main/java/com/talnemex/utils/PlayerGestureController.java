/*
 * Routes a touch gesture to one of three handlers, chosen from the angle value the base class
 * passes in and the touch start position. A value below 0.9 picks brightness on the left half of
 * the screen or volume on the right half. A value above 1.1 first calls onShowChannels, then picks
 * the unlock handler. Anything from 0.9 to 1.1 picks none. Subclasses apply the scaled changes
 * through onSetVolume and onSetBrightness and react to onUnlock.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

public abstract class PlayerGestureController extends GestureController {

    protected static final float PLAYER_PROPERTY_MULTIPLIER = 1.4f;
    protected static final float ANGLE_TAN_LOWER_LEVEL = 0.9f;
    protected static final float ANGLE_TAN_UPPER_LEVEL = 1.1f;

    protected int mWidth;

    private GestureTouchHandler mBrightnessTouchHandler;
    private GestureTouchHandler mVolumeTouchHandler;
    private GestureTouchHandler mUnlockTouchHandler;

    private float mVolumeScaleVlaue;

    public PlayerGestureController(Activity context) {
        super(context);
        // Taken as a pixel size and used to split the shorter screen side into volume and
        // brightness steps.
        mVolumeScaleVlaue =
            context.getResources().getDimensionPixelSize(R.dimen.volume_scale_value);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Kept when reading display metrics throws. In that case mWidth stays 0.
        float step = 320;
        try {
            context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Example: on a 1080x1920 display with a 10 px dimension, step is 108 and mWidth is
            // 1920.
            step = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) / mVolumeScaleVlaue;
            mWidth = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
        } catch (Exception e) {
        }
        // Its handleChanges never reports a change. Its onTouch consumes every event and watches
        // the horizontal travel from the start point.
        mUnlockTouchHandler = new GestureTouchHandler(mWidth, 0) {

            @Override
            protected boolean handleChanges(float dx, float dy) {
                return false;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int action = Util.getActionMasked(event);
                // Once a second pointer appears, the flag stays set and blocks unlocking for the
                // rest of the gesture.
                if (event.getPointerCount() > 1){
                    mMultiTouch = true;
                }
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                    final float dx = mStartPointX - event.getX();
                    // The finger must move right by more than half of mWidth. With mWidth 1920 and
                    // a start at x=100, any move past x=1060 calls onUnlock, and it is called
                    // again on each further move event there.
                    if (dx < (-PlayerGestureController.this.mWidth / 2) && !mMultiTouch){
                        onUnlock();
                    }
                break;
                }

                return true;
            }
        };
        mVolumeTouchHandler = new GestureTouchHandler(0, step) {

            @Override
            protected boolean handleChanges(float dx, float dy) {
                // The vertical change is amplified by 1.4 before reaching the subclass, and the
                // subclass's result is passed back.
                return onSetVolume(dy * PLAYER_PROPERTY_MULTIPLIER);
            }
        };
        mBrightnessTouchHandler = new GestureTouchHandler(0, step) {

            @Override
            protected boolean handleChanges(float dx, float dy) {
                return onSetBrightness(dy * PLAYER_PROPERTY_MULTIPLIER);
            }
        };
    }

    protected abstract boolean onSetVolume(float volume);

    protected abstract boolean onSetBrightness(float brightness);

    protected abstract void onUnlock();

    protected abstract void onShowChannels();

    @Override
    protected GestureTouchHandler getTouchHandler(float angle) {
        if (angle < ANGLE_TAN_LOWER_LEVEL) {
            // The left half uses the longer display side halved, so it is measured the same way in
            // either orientation.
            if (mTouchX < mWidth / 2) {
                return mBrightnessTouchHandler.start(mTouchX, mTouchY);
            } else {
                return mVolumeTouchHandler.start(mTouchX, mTouchY);
            }
        } else if (angle > ANGLE_TAN_UPPER_LEVEL) {
            onShowChannels();
            return mUnlockTouchHandler.start(mTouchX, mTouchY);
        }
        return null;
    }
}
