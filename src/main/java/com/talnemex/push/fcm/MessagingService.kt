/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the push layer. Each incoming
 * message's data map is copied into a Bundle of string extras for PushManager, and a new token
 * makes PushTokenManager refresh its token if needed.
 */
package com.talnemex.push.fcm

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norvolin.tv.push.v2.interfaces.PushManager
import com.norvolin.tv.push.v2.interfaces.PushTokenManager

class MessagingService : FirebaseMessagingService() {

    private fun convertDataToBundle(data: Map<String, String>?): Bundle {
        return Bundle().apply {
            // A null data map yields an empty Bundle rather than null.
            data?.forEach {
                putString(it.key, it.value)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        PushManager.getInstance().handlePushMessage(this, convertDataToBundle(message?.data))
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        PushTokenManager.getInstance().refreshTokenIfNeeded()
    }
}
