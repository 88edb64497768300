/*
 * Turns the player's start, heartbeat and end callbacks into HTTP GET requests built from a URI
 * template. createIfValid prepares the template by appending any of the v, action, timestamp and
 * duration variables that the URL lacks, then builds the service. Each send expands a fresh
 * template with the values for its action. It then runs the request synchronously and logs any
 * failure instead of throwing.
 */
package com.talnemex.heartbeat

import com.damnhandy.uri.template.MalformedUriTemplateException
import com.damnhandy.uri.template.UriTemplate
import com.talnemex.connectivity.ConnectionManager
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener
import com.talnemex.libokhttp.OkHttp
import com.talnemex.utils.Log

import okhttp3.Request

open class HeartbeatService(intervalMs: Long, private var urlTemplate: UriTemplate) : HeartbeatServiceBase(intervalMs) {

    private enum class Action(val key: String) {
        START("start"),
        WATCH("watch"),
        END("end")
    }

    /**
     * Returns a template built anew from urlTemplate, so the values set during one send go onto
     * this object rather than onto the stored template. A build failure is logged and yields null,
     * which makes send skip the request.
     */
    private fun copyTemplate(): UriTemplate? {
        var mUriTemplate: UriTemplate? = null
        try {
            mUriTemplate = UriTemplate.fromTemplate(urlTemplate).build()
        } catch (e1: Exception) {
            Log.e(this, e1)
        }

        return mUriTemplate
    }

    private fun send(action: Action) {
        // Sends made while offline are dropped, not queued.
        if (ConnectionManager.isOffline()) return
        val uriTemplate = copyTemplate() ?: return
        Log.d(this, "send action - $action")
        // WATCH carries only the position. END carries neither position nor duration, and
        // variables left unset are omitted when the template expands.
        if (action === Action.WATCH) {
            uriTemplate.set(TIMESTAMP, playbackPositionMs.toString())
        } else if (action === Action.START) {
            val durationMs = playbackDurationMs
            // A zero value, as when no player is attached, leaves the variable out instead of
            // sending 0.
            if (durationMs > 0) {
                uriTemplate.set(DURATION, durationMs)
            }
            val positionMs = playbackPositionMs
            if (positionMs > 0) {
                uriTemplate.set(TIMESTAMP, positionMs.toString())
            }
        }
        uriTemplate.set(ACTION, action.key)
        uriTemplate.set(VER, CURRENT_VERSION)
        try {
            val urlExp = uriTemplate.expand()
            val okHttpClient = OkHttp.getDefaultOkHttpClient()
            val request = Request.Builder().url(urlExp).build()
            Log.d(this, "send url " + request.url())
            // execute blocks the calling thread. The base class calls these hooks from background
            // executors.
            val response = okHttpClient.newCall(request).execute()
            Log.d(this, "on response " + response.code())
            // Closing releases the response, whose body is never read.
            response.close()
        } catch (e: Exception) {
            Log.e(this, e)
        }

    }

    override fun onStartWatchingStream() {
        send(Action.START)
    }

    override fun onHeartBeat() {
        send(Action.WATCH)
    }

    override fun onEndWatchingStream() {
        send(Action.END)
    }

    companion object {
        private const val VER = "v"
        private const val ACTION = "action"
        private const val DURATION = "duration"
        private const val TIMESTAMP = "timestamp"
        private const val CURRENT_VERSION = "1"

        private const val minIntervalMs = 1000L

        /**
         * A malformed template is logged and gives null, which makes createIfValid return null.
         */
        private fun createTemplate(url: String): UriTemplate? {
            var uriTemplate: UriTemplate? = null
            try {
                uriTemplate = UriTemplate.buildFromTemplate(url).build()
            } catch (exception: MalformedUriTemplateException) {
                Log.e(this, exception)
            }

            return uriTemplate
        }

        /**
         * Appends the missing variables as one form-style query continuation. For example,
         * "base{&v}" already has v, so it becomes "base{&v}{&action,timestamp,duration}".
         */
        private fun formatUrl(url: String): String? {
            val params = listOf(VER, ACTION, TIMESTAMP, DURATION)
            val remainedParams = params.filter { !urlContainsParam(url, it) }
            if (remainedParams.isNotEmpty()) {
                val str = remainedParams.joinToString(",")
                return "$url{&$str}"
            }
            return url
        }

        /**
         * A parameter counts as present when it opens a {& expression. It also counts when it
         * follows a comma and is followed by another comma or a closing brace.
         */
        private fun urlContainsParam(url: String, param: String): Boolean =
                url.contains("{&" + param) ||
                url.contains("," + param + ",") ||
                url.contains("," + param + "}")

        /**
         * A null or blank url, or a malformed template, gives null. A null intervalMs becomes
         * 1000, and anything below 1000 is raised to 1000, so 250 gives 1000 while 5000 stays
         * 5000.
         */
        fun createIfValid(url: String?, intervalMs: Long?): IMediaPlayerEventsListener? {
            return url
                    ?.let { if (it.isBlank()) null else it }
                    ?.let { formatUrl(it) }
                    ?.let { createTemplate(it) }
                    ?.let { template ->
                        HeartbeatService(Math.max(intervalMs ?: minIntervalMs, minIntervalMs), template)
                    }
        }
    }
}
