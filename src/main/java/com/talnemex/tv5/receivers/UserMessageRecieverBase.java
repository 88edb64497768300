package com.talnemex.tv5.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.MessageRecieverBase;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.tv5.fragment.base.FragmentTags;
import com.talnemex.utils.dialogs.WebViewMessageDialog;

/**
 * Shows a message sent to the user ("message" extra, or "message" in the "bundle" extra) in a
 * dialog over the last started activity. With no such activity the message is shown as a toast.
 * Subclasses choose the dialog.
 */
public class UserMessageRecieverBase extends MessageRecieverBase {

    private final LastActivityFoundCallback mLastActivityCallback;

    public UserMessageRecieverBase(Context context, LastActivityFoundCallback lastActivityCallback) {
        super(context);
        mLastActivityCallback = lastActivityCallback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String message = getMessage(intent);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Dialogs are shown on the main thread; the broadcast may arrive on another one.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = mLastActivityCallback.getLastStartedActivity();
                if (activity instanceof BaseSupportActivity) {
                    showMessageForBaseSupportActivity((BaseSupportActivity) activity, message);
                } else if (activity instanceof FragmentActivity) {
                    showMessageForFragmentActivity((FragmentActivity) activity, message);
                } else {
                    UserMessageRecieverBase.super.onReceive(context, intent);
                }
            }
        });
    }

    /**
     * Default: the activity's own message dialog.
     */
    protected void showMessageForBaseSupportActivity(BaseSupportActivity activity, String message) {
        activity.showMessage(message, true);
    }

    /**
     * Default: the message as HTML in a dialog, one at a time, unless the activity is finishing.
     */
    protected void showMessageForFragmentActivity(FragmentActivity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        final FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(FragmentTags.TAG_CUSTOM_MESSAGE) == null && !fm.isStateSaved()) {
            WebViewMessageDialog.newInstance(message, null).show(fm, FragmentTags.TAG_CUSTOM_MESSAGE);
        }
    }
}
