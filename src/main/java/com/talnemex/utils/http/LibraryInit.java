/*
 * Broadcast receiver that accepts any intent it is registered for and does nothing with it.
 */
package com.talnemex.utils.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LibraryInit extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
