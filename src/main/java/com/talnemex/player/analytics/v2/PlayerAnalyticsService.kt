/*
 * Player callbacks and the state stream feed one set of session fields, all guarded by lock.
 * onStateChanged opens a session on the first non-idle state and closes it on the return to IDLE.
 * addElapsedTime credits each interval to the state that was current during it. send snapshots
 * those fields into an Event on the calling thread, and the network post happens later on the
 * single sender thread, in the order events were handed over. After onRelease the state stream is
 * unsubscribed and new events are dropped.
 */
package com.talnemex.player.analytics.v2

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.libokhttp.OkHttp
import com.talnemex.player.analytics.v2.data.PlayerAnalyticsDeviceType
import com.talnemex.player.analytics.v2.data.TimeSpent
import com.talnemex.player.analytics.v2.internal.MediaPlayerStateListener
import com.talnemex.player.analytics.v2.internal.RxHeartbeat
import com.talnemex.utils.Log
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import rx.Subscription
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Player analytics (version 2) of one player: a "start" event when the player begins to prepare a
 * source, a "heartbeat" event every intervalSec seconds while it is in use, and a "stop" event when
 * it stops, fails, completes or is released. Each event is posted as JSON to url with the
 * session's parameters, the position and duration, and the time spent so far in each player state
 * (TimeSpent). Events go out one after another on a thread of their own; a failed post is logged
 * and not repeated.
 */
class PlayerAnalyticsService(
    context: Context,
    private val url: String,
    private val applicationId: String?,
    intervalSec: Int,
    private val userType: String?,
    private val userId: String?,
    private val deviceType: PlayerAnalyticsDeviceType,
    private val watchSessionId: String?,
    private val resourceUid: String?,
    private val resourceType: String?,
    private val appVersion: String?
) : MediaPlayerStateListener() {

    /**
     * The application context is kept so that the service holds no activity; the passed context is
     * used only when it has none.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * One thread, so posts run one at a time in the order send hands them over; onRelease shuts it
     * down.
     */
    private val sender = Executors.newSingleThreadExecutor()
    /**
     * The heartbeat gets the same value for its first delay and its interval; each beat builds and
     * queues a heartbeat event through send.
     */
    private val heartbeat = RxHeartbeat(
        initialDelay = intervalSec.toLong(),
        interval = intervalSec.toLong(),
        minAllowedInterval = MIN_INTERVAL_SEC,
        units = TimeUnit.SECONDS,
        onBeat = { send(EVENT_HEARTBEAT) }
    )
    private val stateSubscription: Subscription

    /**
     * Written by onAttachMediaPlayer outside the lock and read by readPosition under it, hence
     * volatile.
     */
    @Volatile
    private var player: IMediaPlayer? = null

    /**
     * Every session field below is read and written under this lock, since send is reached from
     * the heartbeat's onBeat as well as from player and state callbacks, which need not share a
     * thread.
     */
    private val lock = Any()
    private var sessionStarted = false
    /**
     * Counts every event built, starting at 0; nothing resets it, so numbers keep rising across
     * sessions of this service.
     */
    private var sequence = 0
    private var state = PlayerState.IDLE
    private var stateSinceMs = SystemClock.elapsedRealtime()
    /**
     * False until the first frame or a buffering end is reported; until then playing and buffering
     * time both count as initial buffering.
     */
    private var firstFrameShown = false
    private var lastError: ErrorInfo? = null
    /**
     * Position and duration read while the player was in use; a stopped or released player no
     * longer tells them, so the "stop" event carries these.
     */
    private var lastPositionMs = 0
    private var lastDurationMs = 0
    /**
     * Per-state totals in milliseconds, zeroed at each session start by resetTimes and reported in
     * every event as TimeSpent.
     */
    private var initPlayerMs = 0L
    private var initBufferMs = 0L
    private var playingMs = 0L
    private var pausedMs = 0L
    private var bufferingMs = 0L

    init {
        stateSubscription = playerState.subscribe { onStateChanged(it) }
    }

    override fun onAttachMediaPlayer(player: IMediaPlayer?) {
        // Set before the superclass sees the player, so any state change it reports can already
        // read position and duration.
        this.player = player
        super.onAttachMediaPlayer(player)
    }

    override fun onInfo(what: Int, extra: Int) {
        when (what) {
            MEDIA_INFO_VIDEO_RENDERING_START,
            TalneMexMediaPlayer.MEDIA_INFO_FIRST_FRAME_RENDERED,
            TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_END -> synchronized(lock) {
                // Time up to now is credited before the flag flips: with PLAYING since 1000 ms and
                // the first frame at 1600 ms, 600 ms go to initBufferMs, and later playing time
                // goes to playingMs.
                addElapsedTime(SystemClock.elapsedRealtime())
                firstFrameShown = true
            }
        }
        super.onInfo(what, extra)
    }

    override fun onError(what: Int, extra: Int) {
        // Only the latest error is kept; it goes out with the stop event and is cleared when that
        // session ends.
        synchronized(lock) { lastError = ErrorInfo(what, extra) }
        super.onError(what, extra)
    }

    override fun onRelease() {
        // The superclass runs first, while the stream and sender are still open, so anything it
        // reports is still handled.
        super.onRelease()
        stateSubscription.unsubscribe()
        sender.shutdown()
    }

    private fun onStateChanged(newState: PlayerState) {
        val startSession: Boolean
        val endSession: Boolean
        synchronized(lock) {
            // Time is credited and position read before state changes, so both belong to the state
            // being left; the stop event, built in IDLE, carries this position.
            addElapsedTime(SystemClock.elapsedRealtime())
            if (state != PlayerState.IDLE) readPosition()
            state = newState
            // A session runs from the first non-idle state to the next IDLE: PAUSED after
            // BUFFERING changes neither flag, IDLE after PLAYING ends it, and a second IDLE does
            // nothing.
            startSession = !sessionStarted && newState != PlayerState.IDLE
            endSession = sessionStarted && newState == PlayerState.IDLE
            if (startSession) {
                sessionStarted = true
                // Zeroed before the start event is built, so that event reports nothing left over
                // from an earlier session.
                resetTimes()
            }
        }
        if (startSession) {
            send(EVENT_START)
            heartbeat.start()
        } else if (endSession) {
            heartbeat.stopSilently()
            send(EVENT_STOP)
            // lastError is cleared only after the stop event is built, so that event carries it
            // and the next session starts without it.
            synchronized(lock) {
                sessionStarted = false
                lastError = null
            }
        }
    }

    /**
     * Adds the time since the last change to the current state's total.
     */
    private fun addElapsedTime(nowMs: Long) {
        // stateSinceMs always moves on, even outside a session, so time before a session starts is
        // never counted later.
        val elapsed = nowMs - stateSinceMs
        stateSinceMs = nowMs
        if (!sessionStarted) return
        when (state) {
            PlayerState.INITIALIZATION -> initPlayerMs += elapsed
            PlayerState.PLAYING -> if (firstFrameShown) playingMs += elapsed else initBufferMs += elapsed
            PlayerState.BUFFERING -> if (firstFrameShown) bufferingMs += elapsed else initBufferMs += elapsed
            PlayerState.PAUSED -> pausedMs += elapsed
            PlayerState.IDLE -> Unit
        }
    }

    private fun readPosition() {
        // runCatching covers a player that throws when asked; only positive readings replace the
        // kept values, so a reading of 0 leaves an earlier 125000 ms in place.
        val player = player ?: return
        runCatching { player.currentPosition }.getOrNull()?.takeIf { it > 0 }?.let { lastPositionMs = it }
        runCatching { player.duration }.getOrNull()?.takeIf { it > 0 }?.let { lastDurationMs = it }
    }

    private fun resetTimes() {
        lastPositionMs = 0
        lastDurationMs = 0
        initPlayerMs = 0
        initBufferMs = 0
        playingMs = 0
        pausedMs = 0
        bufferingMs = 0
        firstFrameShown = false
    }

    private fun send(event: String) {
        val body = synchronized(lock) {
            // The snapshot is taken under the lock so that counters, sequence and position agree;
            // in IDLE the position read when leaving the last state is reported.
            addElapsedTime(SystemClock.elapsedRealtime())
            if (state != PlayerState.IDLE) readPosition()
            Event(
                event = event,
                sequence = sequence++,
                timestamp = System.currentTimeMillis(),
                applicationId = applicationId,
                userType = userType,
                userId = userId,
                deviceType = deviceType,
                watchSessionId = watchSessionId,
                resourceUid = resourceUid,
                resourceType = resourceType,
                appVersion = appVersion,
                network = networkType(),
                playerState = state.name.lowercase(),
                position = lastPositionMs,
                duration = lastDurationMs,
                timeSpent = TimeSpent(initPlayerMs, initBufferMs, playingMs, pausedMs, bufferingMs),
                error = if (event == EVENT_STOP) lastError else null
            )
        }
        // Once onRelease has shut the sender down, the event is dropped rather than handed to it.
        if (sender.isShutdown) return
        sender.execute { post(body) }
    }

    private fun post(event: Event) {
        try {
            // Runs on the sender thread and blocks it until the response arrives, which keeps
            // posts in order.
            val json = GSON.toJson(event)
            val request = Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build()
            // A response with an error code does not throw; it is only logged with its code, and
            // use closes it.
            OkHttp.getDefaultOkHttpClient().newCall(request).execute().use { response ->
                Log.d(this, "${event.event} #${event.sequence} -> ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(this, e)
        }
    }

    @Suppress("DEPRECATION")
    private fun networkType(): String = try {
        // A missing ConnectivityManager gives null info and so "none"; a SecurityException, as
        // thrown without the network state permission, gives "unknown".
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        when {
            info == null || !info.isConnected -> "none"
            info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
            info.type == ConnectivityManager.TYPE_MOBILE -> "mobile"
            info.type == ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "other"
        }
    } catch (e: RuntimeException) {
        "unknown"
    }

    private data class ErrorInfo(
        @SerializedName("what") val what: Int,
        @SerializedName("extra") val extra: Int
    )

    /**
     * Gson writes these fields under their SerializedName names and, by default, leaves out null
     * ones, so error appears only in a stop event that has one.
     */
    private data class Event(
        @SerializedName("event") val event: String,
        @SerializedName("sequence") val sequence: Int,
        @SerializedName("timestamp") val timestamp: Long,
        @SerializedName("application_id") val applicationId: String?,
        @SerializedName("user_type") val userType: String?,
        @SerializedName("user_id") val userId: String?,
        @SerializedName("device_type") val deviceType: PlayerAnalyticsDeviceType,
        @SerializedName("watch_session_id") val watchSessionId: String?,
        @SerializedName("resource_uid") val resourceUid: String?,
        @SerializedName("resource_type") val resourceType: String?,
        @SerializedName("app_version") val appVersion: String?,
        @SerializedName("network") val network: String,
        @SerializedName("player_state") val playerState: String,
        @SerializedName("position") val position: Int,
        @SerializedName("duration") val duration: Int,
        @SerializedName("time_spent") val timeSpent: TimeSpent,
        @SerializedName("error") val error: ErrorInfo?
    )

    companion object {
        const val EVENT_START = "start"
        const val EVENT_HEARTBEAT = "heartbeat"
        const val EVENT_STOP = "stop"

        private const val MIN_INTERVAL_SEC = 1L
        private const val MEDIA_INFO_VIDEO_RENDERING_START = 3
        private val JSON = MediaType.parse("application/json; charset=utf-8")
        private val GSON = Gson()
    }
}
