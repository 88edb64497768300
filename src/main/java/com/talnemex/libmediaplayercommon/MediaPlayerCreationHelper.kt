package com.talnemex.libmediaplayercommon

import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.utils.LogTv

object MediaPlayerCreationHelper {

    private var mediaPlayerClass: Class<out TalneMexMediaPlayer> = TalneMexMediaPlayer::class.java

    @JvmStatic
    fun createMediaPlayer(): TalneMexMediaPlayer {
        // Uses the class's no-argument constructor; if that fails for any reason, the error is
        // logged and a plain TalneMexMediaPlayer is returned.
        return try {
            mediaPlayerClass.newInstance()
        } catch (e: Exception) {
            LogTv.e(this, e)
            TalneMexMediaPlayer()
        }
    }

    @JvmStatic
    fun setMediaPlayerClass(playerClass: Class<out TalneMexMediaPlayer>) {
        // Applies only to players created after this call.
        mediaPlayerClass = playerClass
    }

}
