/*
 * When the device is offline, this nulls the action of the received intent and sends a local
 * ALERT_NOTIFICATION broadcast. That broadcast carries the title, message and force extras that
 * AlertNotificationReceiver reads. Because force is true, the no-connection alert shows even when
 * the same alert is repeated inside the throttle interval. When the device is online, the intent
 * is left untouched.
 */
package com.talnemex.tv5.app.recievers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tv5.R;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ConnectionDependentActionsBlocker extends BaseReceiverTv5 {
    /**
     * Handler() binds to the looper of the thread that creates the receiver, so that thread must
     * have a looper.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectionManager.getInstance().isOffline()) {
            // This changes the received intent object itself, so any code that reads the intent
            // afterwards sees no action.
            intent.setAction(null);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Application application = TvApplication.getInstance();
                    Intent showAlert = new Intent(Actions.ALERT_NOTIFICATION);
                    showAlert.putExtra("title", application.getString(R.string.no_internet_connection_title));
                    showAlert.putExtra("message", application.getString(R.string.no_internet_connection_message));
                    // The resource id is sent alongside the resolved text.
                    showAlert.putExtra("message_res", R.string.no_internet_connection_message);
                    showAlert.putExtra("force", true);
                    TvLocalBroadcastManager.getInstance().sendBroadcast(showAlert);
                }
            });
        }
    }
}
