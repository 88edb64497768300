/*
 * On any received broadcast, initialises the Vigo SDK config with the service id and device id
 * when Vigo is enabled, then wires a player events listener.
 */
package com.talnemex.vigo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talnemex.libdeviceutils.DeviceIdUtils
import com.talnemex.libmediaplayercommon.base.player.VigoEventsListenerWrapper
import com.talnemex.utils.Log
import vigo.sdk.config

class LibraryInit : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(this, "onReceive")
        if (Utils.isVigoEnabled()) {
            val svcid = context.getString(R.string.vigo_svcid)
            config.init(context, svcid, DeviceIdUtils.getDeviceId(context))
            // A null result from createIfEnabled skips registration, leaving the wrapper's
            // listener unchanged.
            VigoPlayerEventsListener.createIfEnabled()?.let { listener ->
                Log.d(this, "Adding listener")
                VigoEventsListenerWrapper.setListener(listener)
            }
        }
    }
}
