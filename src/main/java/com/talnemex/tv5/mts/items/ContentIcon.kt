/*
 * Wraps an optional image taken from an API label; a label with no image gives an icon whose image
 * is null.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.tv5.cattani.api.dto.LabelDto
import com.talnemex.tv5.cattani.data.Image
import java.io.Serializable

data class ContentIcon(val icon: Image?) : Serializable {

    companion object {
        fun fromDto(labelDto: LabelDto) = ContentIcon(
                labelDto.image?.let { Image.fromDto(it) }
        )
    }
}
