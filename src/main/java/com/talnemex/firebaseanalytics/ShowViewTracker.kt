package com.talnemex.firebaseanalytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reports each view as the current screen. The view name is the fragment of the intent's data
 * URI (SCHEME_viewname:view#profile/users gives "profile/users").
 */
class ShowViewTracker : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val view = intent.data?.fragment
        if (!view.isNullOrEmpty()) {
            FireBase.tracker?.sendCurrentScreenName(view)
        }
    }
}
