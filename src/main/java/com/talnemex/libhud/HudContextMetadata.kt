/*
 * Mutable holder for the text and numbers the HUD shows, readable by anyone but written only
 * through chained setters that return the same instance. Title, subtitle and author start as empty
 * strings; null given for subtitle or author is stored as a single space.
 */
package com.talnemex.libhud

class HudContextMetadata(private val id: String) {
    var title: String = ""
        private set
    var subtitle: String = ""
        private set
    var author: String = ""
        private set
    /**
     * Zero means no duration is known; HudPlayer saves the playback position only when this is
     * above zero.
     */
    var vodDuration: Int = 0
        private set
    var trackNumber: Long? = null
        private set
    var imageUri: String? = null
        private set
    var numberTracks: Long? = null
        private set

    fun setTitle(title: String): HudContextMetadata {
        this.title = title
        return this
    }

    fun setSubtitle(subtitle: String?): HudContextMetadata {
        // An unset subtitle is "" but an explicit null becomes " ", so the two cases differ.
        this.subtitle = subtitle ?: " "
        return this
    }

    fun setAuthor(author: String?): HudContextMetadata {
        this.author = author ?: " "
        return this
    }

    fun setVodDuration(vodDuration: Int): HudContextMetadata {
        this.vodDuration = vodDuration
        return this
    }

    fun setTrackNumber(trackNumber: Long?): HudContextMetadata {
        this.trackNumber = trackNumber
        return this
    }

    fun setNumberTracks(numberTracks: Long?): HudContextMetadata {
        this.numberTracks = numberTracks
        return this
    }

    fun setImageUri(imageUri: String?): HudContextMetadata {
        this.imageUri = imageUri
        return this
    }
}
