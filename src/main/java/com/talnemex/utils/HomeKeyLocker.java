/*
 * Blocks touch input while locked by way of a non-cancelable, system-level overlay dialog that
 * consumes every touch it receives. lock builds the dialog once per lock cycle, records an
 * analytics action and shows it only when the hardware navigation bar flag is set. unlock
 * dismisses it and clears the reference so a later lock can build a new one.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talnemex.baselib.R;
import com.talnemex.libcommonutils.Analytics;

public class HomeKeyLocker {
    private OverlayDialog mOverlayDialog = null;

    public boolean isLocked() {
        // Reports true from lock until unlock, even when the dialog was built but never shown.
        return mOverlayDialog != null;
    }

    public void lock(Activity activity, float screenBrightness) {
        if (mOverlayDialog == null && activity != null) {
            Analytics.sendAction("Player", "Lock screen", "", 0L);
            mOverlayDialog = new OverlayDialog(activity, screenBrightness);
            if (ApiHelper.HAS_HARDWARE_NAVIGATION_BAR)
                mOverlayDialog.show();
        }
    }

    public void unlock() {
        if (mOverlayDialog != null) {
            mOverlayDialog.dismiss();
            mOverlayDialog = null;
        }
    }

    private static class OverlayDialog extends AlertDialog {
        @SuppressWarnings("deprecation")
        public OverlayDialog(Activity activity, float screenBrightness) {
            super(activity, R.style.OverlayDialog);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // System-level window type, so the dialog is placed above ordinary application
            // windows.
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.dimAmount = 0f;
            params.width = 0;
            params.height = 0;
            params.gravity = Gravity.BOTTOM;
            getWindow().setAttributes(params);
            // FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows behind it,
            // and FLAG_SHOW_WHEN_LOCKED keeps it visible over the keyguard.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 0xffffff
            );
            setOwnerActivity(activity);
            setCancelable(false);
            // The attributes are read again after setFlags so the brightness is applied to the
            // updated parameters.
            params = getWindow().getAttributes();
            params.screenBrightness = screenBrightness;
            getWindow().setAttributes(params);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(getContext());
            content.setBackgroundColor(Color.TRANSPARENT);
            setContentView(content);
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent ev) {
            // Consumes every touch delivered to the dialog without passing it on.
            return true;
        }
    }
}
