/*
 * Holds a stream's address, id, start position and language, with the DRM type and license server
 * set after creation.
 */
package com.talnemex.libmediaplayercommon.base.player

open class StreamSource(
    val uri: String,
    var seekPositionMs: Int = 0,
    val language: String? = null,
    val id: String
) {
    var drmType = TalneMexMediaPlayer.MEDIA_PLAYER_DRM_TYPE_UNKNOWN
    var licenseServer: String? = null
}
