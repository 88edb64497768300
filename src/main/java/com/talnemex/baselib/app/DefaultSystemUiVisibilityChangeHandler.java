package com.talnemex.baselib.app;

import android.view.View;

/**
 * Keeps a player's own controls in step with the system bars: when the system shows the
 * navigation bar again (the user touched the screen in fullscreen) the controls are shown, when it
 * hides it they are hidden. Nothing changes while the screen is locked.
 */
public class DefaultSystemUiVisibilityChangeHandler implements View.OnSystemUiVisibilityChangeListener {

    private final OnSystemUiChangeCallbacks mCallbacks;

    public DefaultSystemUiVisibilityChangeHandler(OnSystemUiChangeCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (mCallbacks == null || mCallbacks.isLocked()) {
            return;
        }
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            mCallbacks.showControls();
        } else {
            mCallbacks.hideControls();
        }
    }

    public interface OnSystemUiChangeCallbacks {
        void showControls();

        void hideControls();

        boolean isLocked();
    }
}
