/*
 * Maps a JSON:API "content" resource; each attribute defaults to an empty string.
 */
package com.talnemex.tv5.cattani.api.dto

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "content")
class ContentDto : Resource() {
    val name: String = ""
    val season_id: String = ""
    val series_id: String = ""
}
