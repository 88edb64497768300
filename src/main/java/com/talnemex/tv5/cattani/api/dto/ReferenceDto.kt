/*
 * Maps JSON:API "reference" resources: display text, link, labels, images, metadata, access and
 * age levels, and a to-one relationship to a resource of any type.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * All parameters have defaults, giving a no-argument constructor; the link key fills deeplink and
 * meta fills epgMeta.
 */
@JsonApi(type = "reference")
data class ReferenceDto(
    val name: String? = "",
    val summary: String = "",
    @field:Json(name = "link")
    val deeplink: String? = "",
    val labels: List<String> = emptyList(),
    val images: List<ImageDto> = emptyList(),
    @field:Json(name = "meta")
    val epgMeta: EpgMetaDto = EpgMetaDto(""),
    @field:Json(name = "access_level")
    val accessLevel: Int? = 0,
    @field:Json(name = "age_restriction")
    val ageRestriction: Int? = 0,
    val reference: HasOne<Resource> = HasOne<Resource>()
) : Resource()
