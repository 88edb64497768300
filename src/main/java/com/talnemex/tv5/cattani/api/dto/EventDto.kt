/*
 * Maps a JSON:API "event" resource for a scheduled broadcast. Its start and stop times are kept as
 * raw strings, and its channel and program are HasOne links.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "event")
class EventDto(

        val description: String,

        val images: List<ImageDto>,

        @field:Json(name = "program_type") val programType: String,

        @field:Json(name = "start_date") val start: String,

        @field:Json(name = "stop_date") val end: String,

        val subtitle: String?,

        val title: String,

        val channel: HasOne<Resource>,

        val program: HasOne<Resource>

) : Resource() {
        /**
         * The no-arg constructor gives the JSON:API adapter an instance to fill. Its defaults are
         * empty strings, an empty image list and empty relationships.
         */
        constructor() : this(
                "",
                listOf(),
                "",
                "",
                "",
                "",
                "",
                HasOne<Resource>(),
                HasOne<Resource>()
        )
}
