/*
 * Maps JSON:API "event" resources onto program details, with nested images, genres, countries and
 * people.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and missing keys keep
 * empty values or 0.
 */
@JsonApi(type = "event")
class ProgramDto(
    val title: String = "",
    val description: String = "",
    val images: List<ImageDto> = emptyList(),
    val genres: List<GenreDto> = emptyList(),
    @field:Json(name = "production_countries")
    val productionCountries: List<CountryDto> = emptyList(),
    val persons: List<PersonDto> = emptyList(),
    @field:Json(name = "age_restriction")
    val ageRestriction: Int = 0
) : Resource()
