/*
 * Extends StreamSource with session, key and content fields for one stream, plus an optional
 * activity and layout that can be attached after construction.
 */
package com.talnemex.libmediaplayercommon.base.player

import android.app.Activity
import android.widget.FrameLayout

class IviStreamSource(
    uri: String,
    seekPositionMs: Int,
    language: String?,
    sourceId: String,
    val appVersion: Int,
    val key: String,
    val k1: String,
    val k2: String,
    val sessionId: String,
    val contentId: Int,
    val trailerId: Int,
    val vodType: String
) : StreamSource(uri, seekPositionMs, language, sourceId) {

    var playerActivity: Activity? = null
    var playerLayout: FrameLayout? = null

    /**
     * Both references are replaced together, and passing nulls clears them.
     */
    fun setActivityAndLayout(activity: Activity?, layout: FrameLayout?) {
        playerActivity = activity
        playerLayout = layout
    }
}
