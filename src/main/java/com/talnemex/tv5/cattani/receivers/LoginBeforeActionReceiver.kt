/*
 * Guards broadcast actions behind login: when the user is not authorized, the receiver clears the
 * incoming intent's action and opens the fullscreen login carrying a copy of the original action
 * and extras.
 */
package com.talnemex.tv5.cattani.receivers

import android.content.Context
import android.content.Intent

import com.talnemex.tv5.app.recievers.BaseReceiverTv5
import com.talnemex.tv5.cattani.AuthManager
import com.talnemex.tv5.cattani.dialog.LoginFullscreen
import com.talnemex.utils.LogTv

class LoginBeforeActionReceiver : BaseReceiverTv5() {

    override fun onReceive(context: Context, intent: Intent) {
        LogTv.d(this, "LoginBeforeActionReceiver onReceive()")

        val authManager = AuthManager.getInstance()

        if (!authManager.isAuthorized) {
            val intentCopy = Intent(intent)
            intent.action = ""
            LoginFullscreen.show(intentCopy.action, intentCopy.extras)
        }
    }
}
