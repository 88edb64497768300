package com.talnemex.firebaseanalytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Logs an action or a timing as an event named after its category, with the action, label and
 * value as parameters.
 */
class EventsTracker : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val name = eventName(intent.getStringExtra(KEY_EXTRA_CATEGORY)) ?: return
        val params = Bundle().apply {
            putString(PARAM_ACTION, intent.getStringExtra(KEY_EXTRA_ACTION))
            putString(PARAM_LABEL, intent.getStringExtra(KEY_EXTRA_LABEL))
            // A missing value logs 0.
            putLong(PARAM_VALUE, intent.getLongExtra(KEY_EXTRA_VALUE, 0L))
        }
        FireBase.tracker?.sendEvent(name, params)
    }

    companion object {
        private const val KEY_EXTRA_CATEGORY = "cat"
        private const val KEY_EXTRA_ACTION = "act"
        private const val KEY_EXTRA_LABEL = "labl"
        private const val KEY_EXTRA_VALUE = "val"

        private const val PARAM_ACTION = "action"
        private const val PARAM_LABEL = "label"
        private const val PARAM_VALUE = "value"

        private const val MAX_NAME_LENGTH = 40
        private val NOT_NAME_CHARS = Regex("[^A-Za-z0-9_]")

        /**
         * Firebase takes event names of letters, digits and underscores, at most 40 long: other
         * characters become underscores ("Open Menu" gives "Open_Menu"). Null for no category.
         */
        fun eventName(category: String?): String? =
                if (category.isNullOrBlank()) null
                else category.trim().replace(NOT_NAME_CHARS, "_").take(MAX_NAME_LENGTH)
    }
}
