/*
 * Reads and changes the music stream volume through the system AudioManager, falling back to a
 * maximum of 1 and a level of 0 when that service is unavailable. Relative changes go through
 * changeBy, which works on a fraction from 0 to 1, or changeByValue, which works in whole steps.
 * Both re-read the system level on each call and cache the result.
 */
package com.talnemex.libmediaplayercommon.base.player.utils

import android.content.Context
import android.media.AudioManager
import com.talnemex.utils.Log

class VolumeHelper(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE)
        .let { it as? AudioManager }
    val maxVolumeValue =
        audioManager?.getStreamMaxVolume(VOLUME_TYPE) ?: 1

    var currentVolumeValue = audioManager?.getStreamVolume(VOLUME_TYPE) ?: 0
        private set
    var currentVolume = (currentVolumeValue / maxVolumeValue.toFloat())
        private set

    fun changeBy(diff: Float) {
        val max = audioManager?.getStreamMaxVolume(VOLUME_TYPE) ?: 1
        val current = audioManager?.getStreamVolume(VOLUME_TYPE) ?: 0

        // Resyncs the fraction only when the level was changed outside this class since the last
        // call.
        if (currentVolumeValue != current)
            currentVolume = current / max.toFloat()

        // Keeping the fraction lets small steps add up: with max 15, fraction 0.40 and diff 0.05
        // the fraction becomes 0.45, and 15 × 0.45 truncates to 6, the same step as before, yet
        // the fraction has still moved.
        currentVolume = (currentVolume + diff).coerceIn(0f, 1f)
        val newValue = (max * currentVolume).toInt().coerceIn(0, max)
        try {
            if (newValue != current)
                audioManager?.setStreamVolume(VOLUME_TYPE, newValue, 0)

            currentVolumeValue = newValue
        } catch (e: SecurityException) {
            Log.e(this, e)
        }
    }

    fun changeByValue(diff: Int) {
        val max = audioManager?.getStreamMaxVolume(VOLUME_TYPE) ?: 1
        val current = audioManager?.getStreamVolume(VOLUME_TYPE) ?: 0
        val newValue = Math.max(Math.min(current + diff, max), 0)
        if (newValue != current) {
            try {
                audioManager?.setStreamVolume(VOLUME_TYPE, newValue, 0)

                currentVolume = newValue / max.toFloat()
                currentVolumeValue = newValue
            } catch (e: SecurityException) {
                Log.e(this, e)
            }
        }
    }

    fun getVolume(): Int {
        return audioManager?.getStreamVolume(VOLUME_TYPE) ?: 0
    }

    fun setVolume(volume: Float) {
        val max = maxVolumeValue
        val newValue = (max * volume)
        audioManager?.setStreamVolume(VOLUME_TYPE, newValue.toInt(), 0)
    }

    fun setVolume(volume: Int) =
        audioManager?.setStreamVolume(VOLUME_TYPE, volume, 0)

    companion object {
        private const val VOLUME_TYPE = AudioManager.STREAM_MUSIC
    }
}
