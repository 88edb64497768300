package com.talnemex.firebaseanalytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Sets the signed-in user's id; a login broadcast without one (logout) clears it.
 */
class LoginTracker : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        FireBase.tracker?.setUserId(intent.getStringExtra(KEY_EXTRA_USER_ID))
    }

    companion object {
        private const val KEY_EXTRA_USER_ID = "user_id"
    }
}
