/*
 * Keeps a media session in step with one player and the HUD's content. Player events go through
 * updateState, which publishes the state together with the allowed actions, the position and the
 * active queue item. Controller commands go back to the player as async calls, or, for queue and
 * skip commands, through switchTo to the onSwitchContent callback. The shared state is the current
 * mediaId (from setMetadata), the related list (the queue) and currentState, which is republished
 * whenever the metadata or the queue changes. release must be the last call, because it ends the
 * session.
 */
package com.talnemex.libhud

import android.app.Notification
import android.graphics.Bitmap
import android.media.session.MediaSession
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.talnemex.libapplication.ApplicationBase
import com.talnemex.libmediaplayercommon.base.player.StreamSource
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener
import com.talnemex.utils.LogTv

/**
 * The media session of the HUD player: it shows what plays (metadata, playback state, the related
 * content as the queue) to the system and to media controllers, and passes their commands to the
 * player. Skipping or choosing an item of the queue asks for a switch to that content.
 */
class MediaSessionWrapper(
    private val player: TalneMexMediaPlayer,
    private val onSwitchContent: (HudPlayableContent, StreamSource) -> Unit
) {
    val mediaSession = MediaSessionCompat(ApplicationBase.getInstance(), TAG)

    /**
     * Id from the last setMetadata; updateState and switchBy look it up in related to find the
     * current queue position.
     */
    private var mediaId: String? = null
    private var related: List<HudPlayableContent> = emptyList()

    /**
     * Prepared maps to paused because playback has not started yet; seek completion republishes
     * the current state only to refresh the position.
     */
    private val playerListener = object : AbstractMediaPlayerEventsListener() {
        override fun onPrepareAsync() = updateState(PlaybackStateCompat.STATE_CONNECTING)
        override fun onPrepared() = updateState(PlaybackStateCompat.STATE_PAUSED)
        override fun onStart() = updateState(PlaybackStateCompat.STATE_PLAYING)
        override fun onPause() = updateState(PlaybackStateCompat.STATE_PAUSED)
        override fun onStop() = updateState(PlaybackStateCompat.STATE_STOPPED)
        override fun onCompletion() = updateState(PlaybackStateCompat.STATE_STOPPED)
        override fun onError(what: Int, extra: Int) = updateState(PlaybackStateCompat.STATE_ERROR)
        override fun onSeekComplete() = updateState(currentState)

        override fun onInfo(what: Int, extra: Int) {
            when (what) {
                TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_START -> updateState(PlaybackStateCompat.STATE_BUFFERING)
                // The end of buffering resolves to playing or paused by asking the player, not by
                // the state before buffering.
                TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_END ->
                    updateState(if (player.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            }
        }
    }

    /**
     * Still NONE until the init block publishes a real state; the listener is registered only in
     * init, so no event can read it earlier.
     */
    private var currentState = PlaybackStateCompat.STATE_NONE

    /**
     * Commands go to the player's async methods; seek positions are milliseconds narrowed from
     * Long to Int.
     */
    private val callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            player.resumeAsync()
        }

        override fun onPause() {
            player.pauseAsync()
        }

        override fun onSeekTo(pos: Long) {
            player.seekToAsync(pos.toInt())
        }

        override fun onSkipToNext() {
            switchBy(1)
        }

        override fun onSkipToPrevious() {
            switchBy(-1)
        }

        // Queue item ids are indices into related (see setRelatedContent); an id outside the list
        // is ignored.
        override fun onSkipToQueueItem(id: Long) {
            related.getOrNull(id.toInt())?.let { switchTo(it) }
        }

        // Matches only ids in the related list; any other id is ignored.
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            related.find { it.mediaId == mediaId }?.let { switchTo(it) }
        }
    }

    /**
     * The first published state comes from whether the player already plays; from here on the
     * registered listener keeps it current.
     */
    init {
        mediaSession.setCallback(callback)
        mediaSession.isActive = true
        player.addMediaPlayerEventsListener(playerListener)
        updateState(if (player.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
    }

    fun setMetadata(
        mediaId: String,
        title: String,
        subtitle: String,
        stubImage: Bitmap?,
        duration: Long,
        author: String,
        trackNumber: Long,
        trackCount: Long
    ) {
        // Stored before publishing, so the updateState at the end marks the matching queue item as
        // active.
        this.mediaId = mediaId
        val builder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, author)
            .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, author)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, trackCount)
        stubImage?.let { builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it) }
        mediaSession.setMetadata(builder.build())
        updateState(currentState)
    }

    fun setExtras(extras: Bundle) {
        mediaSession.setExtras(extras)
    }

    fun setRelatedContent(related: List<HudPlayableContent>) {
        this.related = related
        // Each queue item's id is its index, which onSkipToQueueItem relies on.
        mediaSession.setQueue(related.mapIndexed { index, content ->
            MediaSessionCompat.QueueItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId(content.mediaId)
                    .setTitle(content.metadata.title)
                    .setSubtitle(content.metadata.subtitle)
                    .setExtras(content.extras)
                    .build(),
                index.toLong()
            )
        })
        // Republishes so the skip and play-from-id actions appear when the queue becomes non-empty
        // and disappear when it becomes empty.
        updateState(currentState)
    }

    /**
     * Lets the notification style control this session.
     */
    fun setSessionToken(style: Notification.MediaStyle) {
        // The platform MediaStyle takes a platform token, which exists from Lollipop; the cast
        // does nothing when the compat token does not wrap one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (mediaSession.sessionToken.token as? MediaSession.Token)?.let { style.setMediaSession(it) }
        }
    }

    /**
     * The listener is removed first so that no player event publishes a state on a session that is
     * being released.
     */
    fun release() {
        player.removeMediaPlayerEventsListener(playerListener)
        mediaSession.isActive = false
        mediaSession.setCallback(null)
        mediaSession.release()
    }

    /**
     * Example: with related [a, b, c] and b current, next picks c and previous picks a; at c, next
     * asks for index 3 and nothing happens. When the current id is not in the list, both
     * directions pick index 0.
     */
    private fun switchBy(step: Int) {
        if (related.isEmpty()) return
        val current = related.indexOfFirst { it.mediaId == mediaId }
        val next = if (current < 0) 0 else current + step
        related.getOrNull(next)?.let { switchTo(it) }
    }

    /**
     * Only asks for the switch; mediaId changes when the caller next calls setMetadata.
     */
    private fun switchTo(content: HudPlayableContent) {
        LogTv.d(this, "switch to ", content.mediaId)
        onSwitchContent(content, content.streamSource)
    }

    /**
     * Play, pause and stop are always offered; seek is offered only when the player can seek
     * forward, and skipping only when there is a queue. A failing position read publishes 0. Speed
     * is 1 only while playing, so controllers do not move the position forward in any other state.
     */
    private fun updateState(state: Int) {
        currentState = state
        var actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP
        if (player.canSeekForward()) actions = actions or PlaybackStateCompat.ACTION_SEEK_TO
        if (related.isNotEmpty()) {
            actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        }
        val position = runCatching { player.currentPosition.toLong() }.getOrDefault(0L)
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f
        val builder = PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(state, position, speed)
        // The active item is set only when the current id is found in the queue.
        val index = related.indexOfFirst { it.mediaId == mediaId }
        if (index >= 0) builder.setActiveQueueItemId(index.toLong())
        mediaSession.setPlaybackState(builder.build())
    }

    companion object {
        private const val TAG = "HudMediaSession"
    }
}
