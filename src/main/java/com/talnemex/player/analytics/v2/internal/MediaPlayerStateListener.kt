/*
 * Turns media player lifecycle callbacks into a stream of coarse player states held in a
 * BehaviorSubject, so each subscriber gets the latest state at once and every change after it.
 * Attach, completion, error, release, reset and stop map to IDLE. Both prepare calls map to
 * INITIALIZATION, and start maps to PLAYING. Subclasses that override a callback must call super
 * (see @CallSuper), or the stream stops tracking that event.
 */
package com.talnemex.player.analytics.v2.internal

import androidx.annotation.CallSuper
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener
import rx.subjects.BehaviorSubject

open class MediaPlayerStateListener : AbstractMediaPlayerEventsListener() {

    enum class PlayerState {
        IDLE,
        INITIALIZATION,
        PLAYING,
        PAUSED,
        BUFFERING,
    }

    /**
     * Starts at IDLE, so a subscriber that arrives before any callback still receives a value.
     */
    val playerState: BehaviorSubject<PlayerState> = BehaviorSubject.create(PlayerState.IDLE)

    @CallSuper
    override fun onAttachMediaPlayer(player: IMediaPlayer?) {
        playerState.onNext(PlayerState.IDLE)
    }

    @CallSuper
    override fun onCompletion() {
        playerState.onNext(PlayerState.IDLE)
    }

    @CallSuper
    override fun onError(what: Int, extra: Int) {
        playerState.onNext(PlayerState.IDLE)
    }

    @CallSuper
    override fun onInfo(what: Int, extra: Int) {
        // Other info codes leave the state unchanged; buffering end always emits PLAYING, whatever
        // the state was before buffering began.
        when (what) {
            // buffering started
            TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_START -> playerState.onNext(PlayerState.BUFFERING)
            // buffering finished
            TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_END -> playerState.onNext(PlayerState.PLAYING)
        }
    }

    @CallSuper
    override fun onPause() {
        playerState.onNext(PlayerState.PAUSED)
    }

    @CallSuper
    override fun onPrepareAsync() {
        playerState.onNext(PlayerState.INITIALIZATION)
    }

    @CallSuper
    override fun onPrepareSync() {
        playerState.onNext(PlayerState.INITIALIZATION)
    }

    @CallSuper
    override fun onRelease() {
        playerState.onNext(PlayerState.IDLE)
    }

    @CallSuper
    override fun onReset() {
        playerState.onNext(PlayerState.IDLE)
    }

    @CallSuper
    override fun onStart() {
        playerState.onNext(PlayerState.PLAYING)
    }

    @CallSuper
    override fun onStop() {
        playerState.onNext(PlayerState.IDLE)
    }
}
