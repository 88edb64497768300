/*
 * Turns an API filter description into a serializable model with a known type, a multiselect flag
 * and its name–value choices. fromDto passes the raw type string through FilterType.fromString.
 * That type is null when the string matches no entry, and then isQuick and isSort both read false.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.tv5.cattani.api.dto.FilterDto
import java.io.Serializable

data class Filter(
        val id: String,
        val filterType: FilterType?,
        val name: String,
        val multiselect: Boolean,
        val values: List<FilterValue>) : Serializable {

    companion object {
        fun fromDto(filterDto: FilterDto) = Filter(
                id = filterDto.id,
                filterType = FilterType.fromString(filterDto.type),
                name = filterDto.name,
                multiselect = filterDto.multiselect,
                values = filterDto.values?.map { FilterValue(it.name, it.value) }.orEmpty()
        )
    }

    data class FilterValue(val name: String, val value: String) : Serializable

    enum class FilterType(val type: String, val position: Int) {
        QuickFilter("quick_filter", -1), Filter("filter", 0), Sort("sort", 1);

        companion object {
            fun fromString(type: String) = FilterType.values().firstOrNull { it.type == type }
        }
    }

    val isQuick get() = (filterType == FilterType.QuickFilter)
    val isSort get() = (filterType == FilterType.Sort)
}
