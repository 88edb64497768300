/*
 * Plain JSON image descriptor nested inside other DTOs; refresh_interval is optional and may be
 * null.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json

class ImageDto(
        val type: String,
        val kind: String,
        val url: String,
        val width: Int,
        val height: Int,
        @field:Json(name = "refresh_interval") val refreshInterval: Int?
)
