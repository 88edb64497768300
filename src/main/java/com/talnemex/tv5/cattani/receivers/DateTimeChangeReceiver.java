/*
 * Reacts to any date or time change broadcast by clearing the config held by ConfigManager,
 * without reading the intent.
 */
package com.talnemex.tv5.cattani.receivers;

import android.content.Context;
import android.content.Intent;

import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.utils.LogTv;

/**
 * Clear server config if date or time is changed
 */
public class DateTimeChangeReceiver extends BaseReceiverTv5 {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogTv.d(this, "DateTimeChangeReceiver clearing config");
        ConfigManager.getInstance().clearConfig();
    }
}
