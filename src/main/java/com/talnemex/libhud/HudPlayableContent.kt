package com.talnemex.libhud

import android.os.Bundle
import com.talnemex.libmediaplayercommon.base.player.StreamSource

/**
 * Content the HUD can switch to (the related content of the one playing): its stream, what the
 * media session shows of it, and extras for the session.
 */
class HudPlayableContent(
    val streamSource: StreamSource,
    val metadata: HudContextMetadata,
    val extras: Bundle? = null
) {
    val mediaId: String
        get() = streamSource.id
}
