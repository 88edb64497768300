/*
 * Maps a JSON:API "page" resource onto a name, kind, web URL template and optional images.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "page")
data class PageDto(
    val name: String,
    val kind: String,
    @field:Json(name = "web_url_template")
    val webUrlTemplate: String,
    val images: List<ImageDto>?
) : Resource() {
    /**
     * Primary parameters have no defaults, so this supplies an empty no-argument constructor.
     */
    constructor() : this("", "", "", null)
}
