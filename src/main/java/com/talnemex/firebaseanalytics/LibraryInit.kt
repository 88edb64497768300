/*
 * Reacts to a broadcast by registering analytics receivers with TvLocalBroadcastManager. It
 * registers one receiver for each tracker kind whose boolean resource is true. Screen views,
 * actions, timings and logins each travel on their own action string. A sender therefore reaches
 * only the trackers whose flags were true when registration ran.
 */
package com.talnemex.firebaseanalytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.talnemex.libapplication.ApplicationBase
import com.talnemex.utils.TvLocalBroadcastManager

class LibraryInit : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val resources = ApplicationBase.getInstance().resources
        val localBroadcastManager = TvLocalBroadcastManager.getInstance()

        if (resources.getBoolean(R.bool.firebase_tracker_showView)) {
            val filter = IntentFilter(INTENT_FILTER_VIEW)
            // With a data scheme added, the filter matches only intents whose data uses this
            // scheme. View intents that carry no such data are not delivered.
            filter.addDataScheme(INTENT_FILTER_VIEW_SCHEME)
            localBroadcastManager.registerReceiver(ShowViewTracker(), filter)
        }
        if (resources.getBoolean(R.bool.firebase_tracker_events)) {
            localBroadcastManager.registerReceiver(EventsTracker(),
                    IntentFilter(INTENT_FILTER_ACTION))
        }
        // Timings reuse EventsTracker through a separate instance and action string, so either
        // flag can be on without the other.
        if (resources.getBoolean(R.bool.firebase_tracker_timings)) {
            localBroadcastManager.registerReceiver(EventsTracker(),
                    IntentFilter(INTENT_FILTER_TIMINGS))
        }
        if (resources.getBoolean(R.bool.firebase_tracker_login)) {
            localBroadcastManager.registerReceiver(LoginTracker(),
                    IntentFilter(INTENT_FILTER_LOGIN))
        }
    }

    companion object {
        private const val INTENT_FILTER_ACTION = "if_analytics_action"
        private const val INTENT_FILTER_TIMINGS = "if_analytics_timings"
        private const val INTENT_FILTER_LOGIN = "if_analytics_login"
        private const val INTENT_FILTER_VIEW = "if_analytics_view"
        private const val INTENT_FILTER_VIEW_SCHEME = "SCHEME_viewname"
    }
}
