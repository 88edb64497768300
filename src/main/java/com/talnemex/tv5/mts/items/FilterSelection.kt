/*
 * Immutable record of the values picked for one Filter, keyed by the filter's id; each toggle or
 * clear returns a new copy.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId
import java.io.Serializable

data class FilterSelection(val filter: Filter, val selectedValues: List<Filter.FilterValue> = emptyList()) : WithId, Serializable {

    override val id: String = filter.id

    fun getSelection() = selectedValues

    fun copyWithToggleSelected(filterValue: Filter.FilterValue): FilterSelection {
        return if (selectedValues.contains(filterValue)) {
            // Toggling a value that is already selected removes every equal entry and keeps the
            // rest in order.
            FilterSelection(filter, selectedValues.mapNotNull { selectedValue -> selectedValue.takeIf { selectedValue != filterValue} })
        } else {
            // Single-select filters replace the previous selection
            val prevSelection = if (filter.multiselect) selectedValues.toMutableList() else mutableListOf()
            // Adding B to [A] gives [A, B] for a multiselect filter but only [B] for a
            // single-select one.
            val nextSelection = prevSelection + filterValue

            FilterSelection(filter, nextSelection)
        }
    }

    fun copyWithRemoveSelected() = FilterSelection(filter, emptyList())
}
