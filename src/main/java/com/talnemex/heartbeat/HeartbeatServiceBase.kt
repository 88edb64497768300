/*
 * Drives start, heartbeat and end callbacks for subclasses from media player events. onStart marks
 * the player started and opens a session if none is open, while stop, error, completion and
 * release close an open session. heartbeatStarted keeps start and end paired, so only one end
 * follows each start however many closing events arrive. Start and end callbacks run in submission
 * order on one background thread shared by all instances. Heartbeats run on a scheduled thread
 * created for each session.
 */
package com.talnemex.heartbeat

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener
import com.talnemex.utils.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanBePrivate")
abstract class HeartbeatServiceBase(private val intervalMs: Long) : AbstractMediaPlayerEventsListener() {

    @Volatile
    private var playerStarted: Boolean = false
    @Volatile
    private var heartbeatStarted: Boolean = false

    private var player: IMediaPlayer? = null
    private var heartbeatExecutor: ScheduledExecutorService? = null
    private var scheduledHeartbeat: ScheduledFuture<*>? = null

    /**
     * Reads 0 until a player is attached.
     */
    protected val playbackPositionMs: Int
        get() = player?.currentPosition ?: 0

    protected val playbackDurationMs: Int
        get() = player?.duration ?: 0

    protected abstract fun onHeartBeat()
    protected abstract fun onStartWatchingStream()
    protected abstract fun onEndWatchingStream()

    override fun onAttachMediaPlayer(player: IMediaPlayer) {
        super.onAttachMediaPlayer(player)
        this.player = player
    }

    override fun onRelease() {
        Log.d(this, "onRelease")
        // The session ends before playerStarted is cleared, and doEndWatchingStream checks only
        // heartbeatStarted.
        doEndWatchingStream()
        playerStarted = false
    }

    override fun onStart() {
        Log.d(this, "onStart")
        playerStarted = true
        doStartWatchingStream()
    }

    override fun onError(what: Int, extra: Int) {
        Log.d(this, "onError")
        doEndWatchingStream()
        playerStarted = false
    }

    override fun onStop() {
        Log.d(this, "onStop")
        doEndWatchingStream()
        playerStarted = false
    }

    override fun onCompletion() {
        doEndWatchingStream()
        playerStarted = false
    }

    private fun startHeartbeat() {
        Log.d(this, "startHeartbeat")
        synchronized(this) {
            // Re-checks heartbeatStarted because an end may have run between queuing the start and
            // this call. The null checks keep a second schedule from being created while one
            // already exists.
            if (heartbeatStarted && heartbeatExecutor == null && scheduledHeartbeat == null) {
                heartbeatExecutor = Executors.newScheduledThreadPool(1)
                // The first heartbeat comes intervalMs after start, and each later one comes
                // intervalMs after the previous one finishes. For example, 1000 ms gives beats at
                // about 1 s, 2 s and 3 s, plus send time.
                scheduledHeartbeat = heartbeatExecutor?.scheduleWithFixedDelay(heartbeatRunnable, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun cancelHeartBeat() {
        Log.d(this, "cancelHeartBeat")
        synchronized(this) {
            // cancel(true) interrupts a running heartbeat, which doHeartBeat detects through
            // Thread.interrupted.
            scheduledHeartbeat?.cancel(true)
            heartbeatExecutor?.shutdownNow()
            scheduledHeartbeat = null
            heartbeatExecutor = null
        }
    }

    private fun doStartWatchingStream() {
        Log.d(this, "doStartWatchingStream $playerStarted $heartbeatStarted")
        if (playerStarted && !heartbeatStarted) {
            heartbeatStarted = true
            // Clears any schedule left over before the new session starts.
            cancelHeartBeat()
            // onStartWatchingStream finishes before heartbeats are scheduled, so the first
            // heartbeat follows the start callback.
            startEndExecutor.submit(Runnable {
                onStartWatchingStream()
                startHeartbeat()
            })
        }
    }

    private fun doEndWatchingStream() {
        if (!heartbeatStarted) return
        heartbeatStarted = false
        cancelHeartBeat()
        // Queued on the shared thread, so this end callback runs after any start callback already
        // queued.
        startEndExecutor.submit(Runnable { onEndWatchingStream() })
    }

    private val heartbeatRunnable = Runnable { doHeartBeat() }

    private fun doHeartBeat() {
        Log.d(this, "doHeartBeat $heartbeatStarted")
        // Thread.interrupted also clears the thread's interrupt flag.
        if (!Thread.interrupted() && heartbeatStarted) {
            onHeartBeat()
        }
    }

    companion object {
        // start/end notifications of all instances run on one shared background thread
        private val startEndExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    }
}
