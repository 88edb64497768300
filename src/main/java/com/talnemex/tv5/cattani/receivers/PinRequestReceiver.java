/*
 * Shows the parental control PIN dialog on the most recently started activity and hands it the
 * request's extras. Nothing happens when the user is not authorized, or when that activity is not
 * a FragmentActivity, since showDialog requires one.
 */
package com.talnemex.tv5.cattani.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.dialog.DialogParentalControlPin;

/**
 * Show parental control dialog after PIN is requested
 */
public class PinRequestReceiver extends BaseReceiverTv5 {
    private final LastActivityFoundCallback mActivity;

    public PinRequestReceiver(final LastActivityFoundCallback activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (AuthManager.getInstance().isAuthorized()) {
            // The activity is looked up at receive time, so the dialog appears on whichever screen
            // was started last.
            final Activity act = mActivity.getLastStartedActivity();
            if (act instanceof FragmentActivity) {
                DialogParentalControlPin.showDialog(((FragmentActivity) act), intent.getExtras());
            }
        }
    }
}
