/*
 * Keeps segment background and text colours as unparsed, possibly null strings.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json

class SegmentStyleDto(
    @field:Json(name = "background_color_argb")
    val backgroundColor: String?,
    @field:Json(name = "text_color_rgb")
    val textColor: String?
)
