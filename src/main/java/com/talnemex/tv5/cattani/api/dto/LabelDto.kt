/*
 * Maps a JSON:API "label" resource. Only kind is required, while name, image and style may be
 * null.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "label")
data class LabelDto(
        val kind: String,
        val name: String?,
        val image: ImageDto?,
        val style: LabelStyleDto?
) : Resource() {
        /**
         * The no-arg constructors supply deserialization defaults; the nested style defaults its
         * color to an empty string, not null.
         */
        constructor() : this("", null, null, null)

        data class LabelStyleDto(
                @field:Json(name = "background_color_argb") val backgroundColor: String?
        ) {
                constructor() : this("")
        }
}
