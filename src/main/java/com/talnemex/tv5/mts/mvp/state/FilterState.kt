package com.talnemex.tv5.mts.mvp.state

import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelection
import java.io.Serializable

/**
 * Describes current user selected filter criteria in the segment that supports filtering
 */
data class FilterState(
    val selection: List<FilterSelection> = emptyList()
) : Serializable {
    /**
     * A filter whose selected values are empty counts as inactive; an empty selection gives false.
     */
    val isAnyActive: Boolean get() = selection.any { it.selectedValues.isNotEmpty() }

    /**
     * Returns only the first quick filter; any later filter marked quick is not found here.
     */
    fun findQuickFilter(): FilterSelection? = selection.find { it.filter.isQuick }

    fun findNotQuickActiveFilters(): List<FilterSelection> =
        selection.filter { it.selectedValues.isNotEmpty() && !it.filter.isQuick }

    /**
     * @return filter state with the selection of provided [Filter.FilterValue] toggled in the filter with provided id
     */
    fun copyWithToggleSelected(
        filterId: String,
        filterValue: Filter.FilterValue
    ): FilterState =
        FilterState(
            selection = selection.map {
                // Other filters pass through unchanged. An unknown id gives an equal state, and
                // every filter sharing the id is toggled.
                if (it.filter.id == filterId) {
                    it.copyWithToggleSelected(filterValue)
                } else {
                    it
                }
            }
        )

    /**
     * @return filter state with provided [Filter] with no selected [Filter.FilterValue]
     */
    fun copyWithRemoveSelected(filterId: String): FilterState =
        FilterState(
            selection = selection.map {
                if (it.filter.id == filterId) {
                    it.copyWithRemoveSelected()
                } else {
                    it
                }
            }
        )
}
