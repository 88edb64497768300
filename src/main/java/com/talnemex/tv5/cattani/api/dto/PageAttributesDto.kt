/*
 * Page attributes whose images list is optional and whose URL template comes from
 * web_url_template.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json

data class PageAttributesDto(
        val name: String,
        val kind: String,
        @field:Json(name = "web_url_template") val webUrlTemplate: String,
        val images: List<ImageDto>?
)
