/*
 * Holds a serializable page entry made from a page DTO plus details the DTO lacks: the action to
 * perform, optional extras and an optional predefined image resource.
 */
package com.talnemex.tv5.cattani.mvp.items

import android.os.Bundle
import com.talnemex.tv5.cattani.api.dto.PageDto
import com.talnemex.tv5.cattani.data.Image
import java.io.Serializable

/**
 * Page item model
 */
data class PageItem(
    val id: String,
    val name: String,
    val kind: String,
    val action: String,
    val logo: Image? = null,
    val predefinedImageRes: Int? = null,
    val extras: Bundle = Bundle()
) : Serializable {
    companion object {
        /**
         * The defaults give each call its own empty extras bundle and no predefined image
         * resource.
         */
        fun fromDto(
            dto: PageDto,
            action: String,
            extras: Bundle = Bundle(),
            predefinedImageRes: Int? = null
        ): PageItem {
            // The logo comes from the DTO images under the "icon" key.
            return PageItem(
                dto.id,
                dto.name,
                dto.kind,
                action,
                Image.fromDto(dto.images, "icon"),
                predefinedImageRes,
                extras
            )
        }
    }
}
