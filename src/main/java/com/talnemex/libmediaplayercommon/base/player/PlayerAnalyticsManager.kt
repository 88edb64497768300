/*
 * Forwards analytics-listener creation to a pluggable factory held in one shared property. Callers
 * must set playerAnalyticsFactory first. Until then, or after it is set back to null,
 * createListener returns null and no listener is made. The factory's own result may also be null.
 */
package com.talnemex.libmediaplayercommon.base.player

import com.talnemex.libmediaplayercommon.base.player.utils.AnalyticsClientConfig
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener

object PlayerAnalyticsManager {

    interface PlayerAnalyticsFactory {

        fun createListener(
            userType: String?,
            userId: String?,
            contentType: String?,
            contentId: String?,
            streamUrl: String?,
            appVersion: String?,
            deviceId: String?,
            streamingProtocol: String?,
            analyticsClientConfig: AnalyticsClientConfig,
            contentSlug: String?
        ): IMediaPlayerEventsListener?
    }

    /**
     * Shared by every caller of this object, so replacing it affects only listeners created
     * afterwards.
     */
    var playerAnalyticsFactory: PlayerAnalyticsFactory? = null

    fun createListener(
        userType: String?,
        userId: String?,
        contentType: String?,
        contentId: String?,
        streamUrl: String?,
        appVersion: String?,
        deviceId: String?,
        streamingProtocol: String?,
        analyticsClientConfig: AnalyticsClientConfig,
        contentSlug: String?
    ): IMediaPlayerEventsListener? {
        // Arguments pass through unchanged and in the same order.
        return playerAnalyticsFactory?.createListener(
            userType,
            userId,
            contentType,
            contentId,
            streamUrl,
            appVersion,
            deviceId,
            streamingProtocol,
            analyticsClientConfig,
            contentSlug
        )
    }

}
