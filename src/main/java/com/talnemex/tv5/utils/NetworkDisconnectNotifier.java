/*
 * Delays the "no internet" alert so that short connection drops raise nothing. Status 0 schedules
 * an ALERT_NOTIFICATION local broadcast after 5000 ms, and statuses 1 and 2 cancel any pending
 * one. Other status values are ignored.
 */
package com.talnemex.tv5.utils;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tv5.R;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.TvLocalBroadcastManager;

public final class NetworkDisconnectNotifier implements ConnectionManager.ConnectionStatusChangedCallback {
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that builds this
     * object; that thread must have one.
     */
    private final Handler handler = new Handler();
    private final Runnable disconnect = new Runnable() {
        @Override
        public void run() {
            onDisconnected();
        }
    };

    private static void onDisconnected() {
        final Application app = TvApplication.getInstance();
        final Intent intent = new Intent(Actions.ALERT_NOTIFICATION);
        intent.putExtra("title", app.getString(R.string.no_internet_connection_title));
        intent.putExtra("message", app.getString(R.string.no_internet_connection_message));
        // The message is sent both as resolved text and as its resource id.
        intent.putExtra("message_res", R.string.no_internet_connection_message);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onConnectionStatusChanged(int status) {
        switch (status) {
            case 2:
            case 1:
                handler.removeCallbacks(disconnect);
                break;
            case 0:
                // Each status 0 posts another copy of the runnable; a later 1 or 2 removes every
                // pending copy.
                handler.postDelayed(disconnect, 5000);
                break;
        }
    }
}
