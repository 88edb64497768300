package com.talnemex.player.analytics.v2.data

import com.google.gson.annotations.SerializedName

/**
 * Time spent on different player state.
 *
 * All time intervals are in milliseconds.
 */
data class TimeSpent(
    @SerializedName(value = "initializing_player")
    val initPlayerTimeMs: Long = 0,
    @SerializedName(value = "initializing_buffer")
    val initBufferTimeMs: Long = 0,
    @SerializedName(value = "playing")
    val playingTimeMs: Long = 0,
    @SerializedName(value = "paused")
    val pausedTimeMs: Long = 0,
    @SerializedName(value = "buffering")
    val bufferingTimeMs: Long = 0
)
