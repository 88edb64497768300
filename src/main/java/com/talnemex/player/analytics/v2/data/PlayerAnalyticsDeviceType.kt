package com.talnemex.player.analytics.v2.data

import com.google.gson.annotations.SerializedName

/**
 * The kind of device, as player analytics reports it.
 */
enum class PlayerAnalyticsDeviceType {
    @SerializedName("mobile")
    MOBILE,
    @SerializedName("tablet")
    TABLET,
    @SerializedName("smarttv")
    SMARTTV,
    @SerializedName("stb")
    STB,
    @SerializedName("other")
    OTHER
}
