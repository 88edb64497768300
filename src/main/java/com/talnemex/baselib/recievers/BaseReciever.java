package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.talnemex.utils.TvLocalBroadcastManager;

/**
 * Base of the libraries' and the app's broadcast receivers, local and system ones alike.
 */
public abstract class BaseReciever extends BroadcastReceiver {

    /**
     * Sends the intent on the app's local bus, where the page receivers listen.
     */
    protected void sendLocalBroadcast(Intent intent) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }
}
