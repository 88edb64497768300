/*
 * Builds a serializable label from its DTO and turns the style's colour string into an Android
 * colour int.
 */
package com.talnemex.tv5.mts.items

import android.graphics.Color
import androidx.annotation.ColorInt
import com.talnemex.tv5.cattani.api.dto.LabelDto
import java.io.Serializable

data class Label(
    val name: String?,
    @ColorInt val backgroundColor: Int
) : Serializable {
    companion object {
        fun fromDto(labelDto: LabelDto): Label = Label(
            name = labelDto.name,
            backgroundColor = labelDto.style?.backgroundColor?.takeIf { it.isNotBlank() }?.let { Color.parseColor(it) }
                ?: Color.TRANSPARENT
        )
    }
}
