/*
 * A headless player fragment whose only view is a bare touch surface with a
 * PlayerGestureController listener. It turns gestures into volume, brightness, channel-list and
 * unlock requests and passes them to listener interfaces it looks up on the host activity in
 * onAttach. Each time the activity reports itself locked, volume and brightness gestures return
 * false, the channel gesture does nothing, and showSystemUi asks for an unlock instead of showing
 * the UI. Gestures the controller does not handle are reposted, and 50 ms later they toggle
 * between visible system UI and fullscreen. That toggle only acts after onResume has found the
 * main screen view.
 */
package com.talnemex.tv5.fragment.player.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.base.BaseFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PlayerGestureController;
import com.talnemex.utils.Util;

public class TvSystemUiVisibilityController extends BaseFragment {

    private static final String TAG = "TvUiVisibilityHandler";
    /**
     * Marker written into a touch event's edge flags by onUnhandledEvent; checkTouch treats an
     * ACTION_DOWN carrying exactly this value as a request to show the system UI.
     */
    public static final int EDGE_FLAGS = -1;
    private ViewGroup mMainScreenView;
    private Handler mHandler;

    private OnTvSystemUiVisibilityChangeListener mUiVisibilityChangeListener;
    private OnVolumeChangeListener mVolumeChangeListener;
    private OnBrightnessChangeListener mBrightnessChangeListener;
    private OnUnlockListener mUnlockListener;

    public static TvSystemUiVisibilityController newInstance() {
        return new TvSystemUiVisibilityController();
    }

    public TvSystemUiVisibilityController() {
    }

    /**
     * Asks the activity on every call instead of using mUnlockListener, so the result follows the
     * activity's current lock state and is false when castActivity yields null.
     */
    private boolean isLocked() {
        OnUnlockListener listener = castActivity(OnUnlockListener.class);
        return listener != null && listener.isLocked();
    }

    /**
     * While locked, this requests an unlock with showLockImage true instead of revealing the UI.
     * Otherwise it reports SYSTEM_UI_FLAG_VISIBLE to the visibility listener.
     */
    private void showSystemUi() {
        LogTv.d(this, "show system ui");
        if (isLocked()) {
            if (mUnlockListener != null)
                mUnlockListener.onUnlock(true);
        } else {
            mUiVisibilityChangeListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    protected void callChannels() {
        LogTv.d(TAG, "call channels");
        if (mUiVisibilityChangeListener != null)
            mUiVisibilityChangeListener.showChannels();
    }

    protected void callUnlock() {
        LogTv.d(TAG, "call unlock");
        if (mUnlockListener != null)
            mUnlockListener.onUnlock(false);
    }

    /**
     * Only an ACTION_DOWN whose edge flags equal EDGE_FLAGS is caught. Returning true makes
     * onTouch consume the event before gesture detection sees it.
     */
    protected boolean checkTouch(MotionEvent event) {
        final boolean touchCaught;
        if (Util.getActionMasked(event) == MotionEvent.ACTION_DOWN && event.getEdgeFlags() == EDGE_FLAGS) {
            LogTv.d(this, "touch caught. ");
            showSystemUi();
            touchCaught = true;
        } else {
            touchCaught = false;
        }
        return touchCaught;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here so that delayed reposts run on the thread that attached the fragment.
        mHandler = new Handler();
        mUiVisibilityChangeListener = castActivity(OnTvSystemUiVisibilityChangeListener.class);
        mVolumeChangeListener = castActivity(OnVolumeChangeListener.class);
        mBrightnessChangeListener = castActivity(OnBrightnessChangeListener.class);
        mUnlockListener = castActivity(OnUnlockListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain View with nothing drawn; it exists only to receive touches.
        View view = new View(inflater.getContext());
        view.setOnTouchListener(new PlayerGestureController(getActivity()) {

            @Override
            protected boolean onSetVolume(float volume) {
                // Short-circuits while locked, so setVolume is not called and the gesture is
                // reported as unhandled.
                return !isLocked() && setVolume(volume, true);
            }

            @Override
            protected boolean onSetBrightness(float brightness) {
                return !isLocked() && setBrightness(brightness);
            }

            @Override
            protected void onShowChannels() {
                if (!isLocked()) {
                    // The system UI is shown before the channel list is requested.
                    showSystemUi();
                    callChannels();
                }
            }

            @Override
            protected void onUnlock() {
                // An unlock gesture does nothing unless the player is locked.
                if (isLocked())
                    callUnlock();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A marked down event is handled here and skips the gesture controller's own
                // processing.
                if (checkTouch(event))
                    return true;
                return super.onTouch(v, event);
            }

            @Override
            protected void onUnhandledEvent(MotionEvent event) {
                // The event is marked only while unlocked, but it is reposted either way.
                if (!isLocked())
                    event.setEdgeFlags(TvSystemUiVisibilityController.EDGE_FLAGS);
                rePostTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up on every resume. A pending repost does nothing while this is null.
        mMainScreenView = (ViewGroup) getActivity().findViewById(R.id.fullscreen_main);
    }

    /**
     * The event itself is only logged. After 50 ms the runnable shows the system UI if the
     * listener reports fullscreen, and otherwise requests SYSTEM_UI_FLAG_FULLSCREEN, so successive
     * unhandled taps alternate the two states.
     */
    protected void rePostTouchEvent(final MotionEvent event) {
        LogTv.d(this, "repost touchevent. ", event, ". MainScreenView - ", mMainScreenView);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMainScreenView != null && mUiVisibilityChangeListener != null) {
                    if (mUiVisibilityChangeListener.isFullscreen()) {
                        showSystemUi();
                    } else {
                        mUiVisibilityChangeListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            }
        }, 50);
    }

    @SuppressLint("Recycle")
    protected void rePostTouchEventOld(final MotionEvent event) {
        LogTv.d(this, "repost touchevent. ", event, ". MainScreenView - ", mMainScreenView);
        // Copies the event without its history, makes it an ACTION_DOWN that keeps the original
        // edge flags, and dispatches it to the main screen view 50 ms later.
        final MotionEvent proxyEvent = MotionEvent.obtainNoHistory(event);
        proxyEvent.setAction(MotionEvent.ACTION_DOWN);
        proxyEvent.setEdgeFlags(event.getEdgeFlags());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMainScreenView != null) {
                    mMainScreenView.dispatchTouchEvent(proxyEvent);
                }
            }
        }, 50);
    }

    protected boolean setBrightness(float brightness) {
        LogTv.d(TAG, "set brightness : " + brightness);
        // Returns false when the activity has no brightness listener, so the gesture counts as
        // unhandled.
        if (mBrightnessChangeListener != null)
            return mBrightnessChangeListener.onBrightnessChange(brightness);
        return false;
    }

    protected boolean setVolume(float volume, boolean fromAffect) {
        LogTv.d(TAG, "set volume : " + volume);
        // fromAffect is passed through as the listener's fromUser flag. Without a listener the
        // result is false.
        if (mVolumeChangeListener != null)
            return mVolumeChangeListener.onVolumeChange(volume, fromAffect);
        return false;
    }


    public interface OnVolumeChangeListener {
        boolean onVolumeChange(float volume, boolean fromUser);
    }

    public interface OnUnlockListener {
        void onUnlock(boolean showLockImage);

        boolean isLocked();
    }

    public interface OnBrightnessChangeListener {
        boolean onBrightnessChange(float brightness);
    }

    public interface OnTvSystemUiVisibilityChangeListener {
        void onTvSystemUiVisibilityChange(int visibility);

        void showChannels();

        boolean isFullscreen();
    }
}
