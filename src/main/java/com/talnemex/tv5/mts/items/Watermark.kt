/*
 * Builds a serializable watermark from a label DTO, holding an optional logo image and a
 * background colour int.
 */
package com.talnemex.tv5.mts.items

import android.graphics.Color
import com.talnemex.tv5.cattani.api.dto.LabelDto
import com.talnemex.tv5.cattani.data.Image
import java.io.Serializable

data class Watermark(
    val logo: Image?,
    val backgroundColor: Int
) : Serializable {
    companion object {
        /**
         * A null or blank colour string falls back to Color.TRANSPARENT; otherwise
         * Color.parseColor converts it, so "#FF0000" becomes opaque red, and an unparseable string
         * makes parseColor throw IllegalArgumentException.
         */
        fun fromDto(labelDto: LabelDto) = Watermark(
            logo = labelDto.image?.let { Image.fromDto(it) },
            backgroundColor = labelDto.style?.backgroundColor.takeIf { !it.isNullOrBlank() }
                ?.let { Color.parseColor(it) }
                ?: Color.TRANSPARENT
        )
    }
}
