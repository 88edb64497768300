package com.talnemex.push.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvolin.tv.push.v2.interfaces.PushManager
import com.norvolin.tv.push.v2.interfaces.PushTokenManager
import com.talnemex.libapplication.ApplicationBase

/**
 * Wires push at start: PushManager follows the activities (to hand an opened push to its data
 * handler) and PushTokenManager gets its tokens from Firebase. Must run after the preferences
 * library, which PushTokenManager needs.
 */
class LibraryInit : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        PushManager.getInstance().registerActivityLifecycleCallback(ApplicationBase.getInstance())
        PushTokenManager.getInstance().setPushTokenProvider(InstanceIdTokenProvider())
    }
}
