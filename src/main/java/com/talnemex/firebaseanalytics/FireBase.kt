/*
 * Wraps Firebase Analytics behind a tracker that exists only when the app ships an xml resource
 * named "analytics". Callers read FireBase.tracker. The first read runs createTracker, and every
 * later read returns that same result, including null.
 */
package com.talnemex.firebaseanalytics

import android.app.Application
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.talnemex.libapplication.ApplicationBase
import com.talnemex.utils.LogTv
import com.talnemex.utils.lifecycle.LastStartedActivityLink

class FireBase {

    /**
     * Holds one FirebaseAnalytics instance for the application context and forwards screen names,
     * events and the user id to it.
     */
    class FireTracker(ctx: Application) {
        private val analytic: FirebaseAnalytics = FirebaseAnalytics.getInstance(ctx)

        fun sendCurrentScreenName(name: String) {
            // The screen name is attached to whatever activity LastStartedActivityLink reports at
            // the moment of the call.
            analytic.setCurrentScreen(LastStartedActivityLink.getActivity(), name, null)
        }

        fun sendEvent(category: String, bundle: Bundle) {
            analytic.logEvent(category, bundle)
        }

        fun setUserId(userId: String?) {
            analytic.setUserId(userId)
        }
    }

    companion object {
        private const val XML_RESOURCE_NAME = "analytics"

        private fun createTracker(): FireTracker? {
            try {
                val ctx = ApplicationBase.getInstance()
                // getIdentifier returns 0 when no such resource exists, so no tracker is made and
                // callers get null.
                if (ctx.resources.getIdentifier(XML_RESOURCE_NAME, "xml", ctx.packageName) != 0) {
                    return FireTracker(ctx)
                }
            } catch (e: Throwable) {
                // tracker is optional: failures are logged instead of crashing
                LogTv.e(this, e)
            }
            return null
        }

        val tracker: FireTracker? by lazy { createTracker() }
    }
}
