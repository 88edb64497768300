/*
 * Consumes a settings request by blanking its action and re-sending it as a local
 * "action_show_settings" broadcast.
 */
package com.talnemex.tv5.cattani.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;

public class SettingsReceiver extends BaseReceiverTv5 {
    public SettingsReceiver(LastActivityFoundCallback callback) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop send intent to the external receivers
        intent.setAction("");

        Intent settingsIntent = new Intent("action_show_settings");
        // Nothing from the incoming intent is copied; the settings screen starts with an empty
        // bundle.
        Bundle newArgs = new Bundle();
        settingsIntent.putExtras(newArgs);
        sendLocalBroadcast(settingsIntent);
    }
}
