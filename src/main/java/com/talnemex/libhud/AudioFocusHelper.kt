/*
 * Links a media player to Android audio focus. Changing isPlaying requests focus on start and
 * releases it on stop. Focus changes become the resume, pause and stop callbacks or volume changes
 * through VolumeHelper. When isVod is true, playback is paused on focus loss; otherwise it is
 * stopped, or muted during a transient loss. playOnAudioFocus marks a transient pause, so
 * regaining focus resumes playback.
 */
package com.talnemex.libhud

import android.content.Context
import android.media.AudioManager
import com.talnemex.libapplication.ApplicationBase
import com.talnemex.libmediaplayercommon.base.player.utils.VolumeHelper
import com.talnemex.utils.Log

class AudioFocusHelper(
    private val volumeHelper: VolumeHelper,
    private val isVod: () -> Boolean,
    private val resume: () -> Unit,
    private val pause: () -> Unit,
    private val stop: () -> Unit
) : AudioManager.OnAudioFocusChangeListener {

    /**
     * True only between a transient-loss pause and the next gain or full loss.
     */
    private var playOnAudioFocus: Boolean = false
    /**
     * Volume saved before muting or ducking, and restored on gain while still playing.
     */
    private var volumeBeforeFocusLoss = 0
    private val audioManager =
        ApplicationBase.getInstance().applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    var isPlaying = false
        set(value) {
            // Only a change triggers focus calls, so repeated equal assignments are ignored.
            if (field != value) {
                Log.d(this, "set isPlaying $value")
                if (value) {
                    requestAudioFocus()
                } else {
                    abandonAudioFocus()
                }
            }
            field = value
        }

    private fun abandonAudioFocus() {
        Log.d(this, "abandonAudioFocus() playOnAudioFocus = " + playOnAudioFocus)
        // Keeping focus during a transient pause lets the later AUDIOFOCUS_GAIN arrive and resume
        // playback.
        if (!playOnAudioFocus) {
            audioManager.abandonAudioFocus(this)
        }
    }

    private fun requestAudioFocus(): Boolean {
        Log.d(this, "requestAudioFocus()")
        val result = audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
        )
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun onAudioFocusChange(focusChange: Int) {
        Log.d(this, "onAudioFocusChange " + focusChange)
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playOnAudioFocus && !isPlaying) {
                    Log.d(this, "AUDIOFOCUS_GAIN, resume")
                    resume()
                } else if (isPlaying) {
                    Log.d(this, "AUDIOFOCUS_GAIN, set last volume")
                    volumeHelper.setVolume(volumeBeforeFocusLoss)
                }
                playOnAudioFocus = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(this, "AUDIOFOCUS_LOSS, isPlaying=$isPlaying")
                // Focus is released directly here, whatever playOnAudioFocus was, and any pending
                // resume is cleared.
                audioManager.abandonAudioFocus(this)
                playOnAudioFocus = false
                if (isVod()) {
                    Log.d(this, "AUDIOFOCUS_LOSS, pause")
                    pause()
                } else {
                    Log.d(this, "AUDIOFOCUS_LOSS, stop")
                    stop()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isPlaying) {
                if (isVod()) {
                    Log.d(this, "AUDIOFOCUS_LOSS_TRANSIENT, pause")
                    playOnAudioFocus = true
                    pause()
                } else {
                    Log.d(this, "AUDIOFOCUS_LOSS_TRANSIENT, mute")
                    volumeBeforeFocusLoss = volumeHelper.getVolume()
                    volumeHelper.setVolume(0)
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (isPlaying) {
                Log.d(this, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, duck volume")
                volumeBeforeFocusLoss = volumeHelper.getVolume()
                // Ducks to MEDIA_VOLUME_DUCK (0.2); the saved volume comes back on the next gain.
                volumeHelper.setVolume(MEDIA_VOLUME_DUCK)
            }
        }
    }

    companion object {
        private const val MEDIA_VOLUME_DUCK = 0.2f
    }
}
