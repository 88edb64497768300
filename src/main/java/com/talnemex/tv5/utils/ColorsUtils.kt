package com.talnemex.tv5.utils

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Colours sent by the server as hex strings: "RRGGBB" or "AARRGGBB", with or without a leading '#'.
 */
object ColorsUtils {

    /**
     * The colour of the string; Color.TRANSPARENT when it cannot be read.
     */
    @JvmStatic
    @ColorInt
    fun parseColor(color: String): Int {
        val value = color.trim().removePrefix("#")
        return try {
            Color.parseColor("#$value")
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }
}
