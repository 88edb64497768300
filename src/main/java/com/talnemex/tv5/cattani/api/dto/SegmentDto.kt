/*
 * Maps JSON:API "segment" resources onto a name, layout, images, optional style, refresh interval
 * and link.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * All parameters have defaults; refreshInterval starts at -1, not 0, when the key is absent.
 */
@JsonApi(type = "segment")
data class SegmentDto(
    val name: String = "",
    val layout: String = "",
    val images: List<ImageDto> = emptyList(),
    val style: SegmentStyleDto? = null,
    @field:Json(name = "refresh_interval")
    val refreshInterval: Int? = -1,
    @field:Json(name = "link")
    val deeplink: String = ""
) : Resource()
