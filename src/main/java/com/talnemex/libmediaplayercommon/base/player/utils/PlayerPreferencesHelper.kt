package com.talnemex.libmediaplayercommon.base.player.utils

import com.talnemex.libcommonutils.PreferenceUtil
import com.talnemex.libmediaplayercommon.base.player.info.PlayerInfoUtils

/**
 * The viewer's player choices kept between launches: bandwidth, track languages and where each
 * VOD content was left.
 */
object PlayerPreferencesHelper {
    private const val KEY_BANDWIDTH_VALUE = "player_bandwidth_value"
    private const val KEY_BANDWIDTH_LIMIT = "player_bandwidth_limit"
    private const val KEY_AUDIO_LANGUAGE = "player_audio_language"
    private const val KEY_TIMED_TEXT_LANGUAGE = "player_timed_text_language"
    private const val KEY_VOD_POSITION = "player_vod_position_"
    private const val KEY_VOD_OFFLINE_POSITION = "player_vod_offline_position_"
    private const val KEY_VOD_POSITION_IDS = "player_vod_position_ids"

    /**
     * Positions are kept for this many contents; the least recently saved are forgotten.
     */
    private const val MAX_VOD_POSITIONS = 200

    /**
     * Bitrate (bits per second) of the video track the viewer chose; 0 for automatic.
     */
    @JvmStatic
    var bandwidthValue: Int
        get() = PreferenceUtil.getInt(KEY_BANDWIDTH_VALUE, 0)
        set(value) = PreferenceUtil.setInt(KEY_BANDWIDTH_VALUE, value)

    /**
     * Highest bitrate the player may choose by itself; 0 for no limit. Unless set here, the device
     * setting of the player extras.
     */
    @JvmStatic
    var bandwidthLimit: Int
        get() = PreferenceUtil.getInt(KEY_BANDWIDTH_LIMIT, PlayerInfoUtils.getExtraInt(PlayerInfoUtils.KEY_BANDWIDTH_LIMIT))
        set(value) = PreferenceUtil.setInt(KEY_BANDWIDTH_LIMIT, value)

    /**
     * Language (ISO 639-2, e.g. "rus") of the audio track to play; null when not chosen.
     */
    @JvmStatic
    var audioTrackDefaultLanguage: String?
        get() = PreferenceUtil.getString(KEY_AUDIO_LANGUAGE, null)
        set(value) = PreferenceUtil.setString(KEY_AUDIO_LANGUAGE, value)

    /**
     * Language of the subtitles to show; null when not chosen.
     */
    @JvmStatic
    var timedTextTrackDefaultLanguage: String?
        get() = PreferenceUtil.getString(KEY_TIMED_TEXT_LANGUAGE, null)
        set(value) = PreferenceUtil.setString(KEY_TIMED_TEXT_LANGUAGE, value)

    /**
     * Saves where the content was left; the position of a download (offline) is kept apart.
     */
    @JvmStatic
    fun putVodPosition(id: String?, position: Int, duration: Int, offline: Boolean) {
        if (id.isNullOrEmpty()) return
        val key = (if (offline) KEY_VOD_OFFLINE_POSITION else KEY_VOD_POSITION) + id
        PreferenceUtil.setString(key, "$position,$duration")
        rememberId(id)
    }

    /**
     * @return position and duration (ms) saved for the content, the offline ones first; the
     * defaults stand for a negative position or a duration that is not positive. Empty when
     * nothing is saved.
     */
    @JvmStatic
    fun getVodPosition(id: String?, defaultPosition: Int, defaultDuration: Int): IntArray {
        if (id.isNullOrEmpty()) return IntArray(0)
        val value = PreferenceUtil.getString(KEY_VOD_OFFLINE_POSITION + id, null)
            ?: PreferenceUtil.getString(KEY_VOD_POSITION + id, null)
            ?: return IntArray(0)
        val parts = value.split(",")
        val position = parts.getOrNull(0)?.toIntOrNull()?.takeIf { it >= 0 } ?: defaultPosition
        val duration = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 } ?: defaultDuration
        return intArrayOf(position, duration)
    }

    @JvmStatic
    fun hasOfflinePlaybackPosition(id: String?): Boolean =
        !id.isNullOrEmpty() && PreferenceUtil.hasKey(KEY_VOD_OFFLINE_POSITION + id)

    @JvmStatic
    fun removeVodPosition(id: String?) {
        if (id.isNullOrEmpty()) return
        PreferenceUtil.removeKey(KEY_VOD_POSITION + id)
        PreferenceUtil.removeKey(KEY_VOD_OFFLINE_POSITION + id)
    }

    @Synchronized
    private fun rememberId(id: String) {
        val ids = ArrayList(PreferenceUtil.readStringList(KEY_VOD_POSITION_IDS) ?: emptyList())
        ids.remove(id)
        ids.add(id)
        while (ids.size > MAX_VOD_POSITIONS) {
            removeVodPosition(ids.removeAt(0))
        }
        PreferenceUtil.saveStringList(KEY_VOD_POSITION_IDS, ids)
    }
}
