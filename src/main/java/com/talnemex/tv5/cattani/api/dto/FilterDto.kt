/*
 * Maps a JSON:API "filter" resource with a name and its selectable values.
 */
package com.talnemex.tv5.cattani.api.dto

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "filter")
class FilterDto : Resource() {
    val name: String = ""
    val values: List<FilterValueDto>? = listOf()
    /**
     * The private setter makes multiselect read-only outside the class, and it defaults to false.
     */
    var multiselect: Boolean = false
        private set
}
