// Stand-in for the Cast Companion Library 1.x MiniController: a small bar, shown by the cast
// manager while a device is connected, that names the device and opens the cast controls when
// tapped.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

public class MiniController extends LinearLayout {

    private static final String TAG = "MiniController";

    private final TextView mDeviceName;
    private OnMiniControllerChangedListener mListener;

    /**
     * Unlike the library's bar, with media icon, title, subtitle and play/pause button, this stub
     * shows only a device name.
     */
    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mDeviceName = new TextView(context);
        addView(mDeviceName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setVisibility(GONE);
        setOnClickListener(view -> openControls());
    }

    public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        mListener = listener;
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public void setDeviceName(CharSequence name) {
        mDeviceName.setText(name);
    }

    private void openControls() {
        if (mListener == null) {
            return;
        }
        try {
            mListener.onTargetActivityInvoked(getContext());
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            // The library reports this failure to the listener's onFailed; this stub only logs it.
            Log.w(TAG, "cannot open the cast controls", e);
        }
    }

    public interface OnMiniControllerChangedListener {
        void onTargetActivityInvoked(Context context)
                throws TransientNetworkDisconnectionException, NoConnectionException;
    }
}
