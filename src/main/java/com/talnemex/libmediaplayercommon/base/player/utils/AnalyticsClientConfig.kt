package com.talnemex.libmediaplayercommon.base.player.utils

/**
 * Where and how often a player analytics client reports, handed to
 * PlayerAnalyticsManager.PlayerAnalyticsFactory with the stream's details.
 *
 * @param url the address the client posts its events to
 * @param intervalSec seconds between two heartbeat events
 */
data class AnalyticsClientConfig(
    val url: String,
    val intervalSec: Int
)
