package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;

/**
 * Base of the libraries' and the app's broadcast receivers, local and system ones alike.
 */
public abstract class BaseReciever extends BroadcastReceiver {
}
