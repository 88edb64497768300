/*
 * Holds everything a HUD session needs: the stream source, display metadata, an optional player,
 * listeners, extras, UI mode, related content, a return intent and a minimize flag. Every setter
 * returns the same instance, so calls can be chained. Read-only properties delegate to the current
 * StreamSource (id, seek position) or to the current HudContextMetadata. The player can be taken
 * out once with capturePlayer, which passes ownership to the caller.
 */
package com.talnemex.libhud

import android.content.Intent
import android.os.Bundle
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.libmediaplayercommon.base.player.StreamSource
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener

/**
 * The Class HudContext describes and manages basic information, necessary for HUD.
 *
 */
class HudContext {
    /**
     * Replaced by setStreamSource without rebuilding metadata, so metadata keeps whatever it held
     * for the earlier source.
     */
    var source: StreamSource
        private set
    /**
     * Starts as an empty HudContextMetadata built from the constructor's source id; the field
     * setters below write into this instance, and setMetadata swaps in another one.
     */
    private var metadata: HudContextMetadata

    private var eventsListeners: List<IMediaPlayerEventsListener>? = null
    private var extras: Bundle? = null
    private var hudUiMode: HudUiMode = HudUiMode.Default

    /**
     * Held until capturePlayer hands it out and clears it.
     */
    private var mPlayer: TalneMexMediaPlayer? = null
    private var related: List<HudPlayableContent>? = null

    private var returnIntent: Intent? = null
    /**
     * Defaults to true, so the app is sent to the home screen on HUD start unless turned off.
     */
    private var isMinimizeApplicationOnHudStart: Boolean = true

    val mediaId: String
        get() = source.id

    val playbackPosition: Int
        get() = source.seekPositionMs

    val relatedContent: List<HudPlayableContent>?
        get() = related

    val vodDuration: Int
        get() = metadata.vodDuration

    val trackNumber: Long?
        get() = metadata.trackNumber

    /**
     * HudContext has no setter for this; it only changes through metadata given to setMetadata.
     */
    val numberTracks: Long?
        get() = metadata.numberTracks

    val imageUri: String?
        get() = metadata.imageUri

    val title: String
        get() = metadata.title

    val subtitle: String
        get() = metadata.subtitle

    val author: String
        get() = metadata.author

    enum class HudUiMode {
        Default,
        Tv,
        Hide
    }

    constructor(streamSource: StreamSource) {
        this.source = streamSource
        this.metadata = HudContextMetadata(streamSource.id)
    }

    val player: TalneMexMediaPlayer?
        get() = mPlayer

    fun setPlayer(player: TalneMexMediaPlayer?): HudContext {
        this.mPlayer = player
        return this
    }

    fun getReturnIntent(): Intent? {
        return returnIntent
    }

    fun setReturnIntent(intent: Intent): HudContext {
        this.returnIntent = intent
        return this
    }

    fun setStreamSource(dataSource: StreamSource): HudContext {
        this.source = dataSource
        return this
    }

    fun getEventsListeners() = eventsListeners

    fun setEventsListeners(eventsListeners: List<IMediaPlayerEventsListener>?): HudContext {
        this.eventsListeners = eventsListeners
        return this
    }

    fun getExtras() = extras

    fun setExtras(extras: Bundle): HudContext {
        this.extras = extras
        return this
    }

    /**
     * Clears the field before returning, so a second call yields null; callers release or reuse
     * the player exactly once.
     */
    fun capturePlayer(): TalneMexMediaPlayer? {
        val player = mPlayer
        mPlayer = null
        return player
    }

    fun getUiMode(): HudUiMode {
        return hudUiMode
    }

    fun setUiMode(hudUiMode: HudUiMode): HudContext {
        this.hudUiMode = hudUiMode
        return this
    }

    /**
     * Only Hide counts as running without GUI; Default and Tv both show it.
     */
    fun isWithoutGUI(): Boolean {
        return hudUiMode == HudUiMode.Hide
    }

    val needMinimizeApplicationOnHudStart: Boolean
        get() = isMinimizeApplicationOnHudStart

    fun needMinimizeApplicationOnHudStart(needMinimizeApplicationOnHudStart: Boolean): HudContext {
        this.isMinimizeApplicationOnHudStart = needMinimizeApplicationOnHudStart
        return this
    }

    fun setMetadata(metadata: HudContextMetadata): HudContext {
        this.metadata = metadata
        return this
    }

    // Builder methods
    fun setPlaybackPosition(position: Int): HudContext {
        // Writes into the StreamSource object itself, so any other holder of the same source sees
        // the new position.
        source.seekPositionMs = position
        return this
    }

    fun setRelatedContent(related: List<HudPlayableContent>): HudContext {
        this.related = related
        return this
    }

    fun setVodDuration(vodDuration: Int): HudContext {
        // These metadata setters change the current metadata instance, so a later setMetadata call
        // discards values set here; call setMetadata first.
        this.metadata.setVodDuration(vodDuration)
        return this
    }

    fun setTrackNumber(trackNumber: Long?): HudContext {
        this.metadata.setTrackNumber(trackNumber)
        return this
    }

    fun setImageUri(imageUri: String?): HudContext {
        this.metadata.apply { setImageUri(imageUri) }
        return this
    }

    fun setTitle(title: String): HudContext {
        this.metadata.apply { setTitle(title) }
        return this
    }

    /**
     * A null subtitle is stored by the metadata as a single space.
     */
    fun setSubtitle(subtitle: String?): HudContext {
        this.metadata.apply { setSubtitle(subtitle) }
        return this
    }

    fun setAuthor(author: String?): HudContext {
        this.metadata.apply { setAuthor(author) }
        return this
    }

}
