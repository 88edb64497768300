/*
 * Keeps a container in step with a filter selection, with one compound button per filter value,
 * reusing buttons found by tag and removing the rest.
 */
package com.talnemex.tv5.mts.utils

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import com.talnemex.kotlin.extensions.view.children
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelection

private fun createAndAddCompoundView(
        container: ViewGroup,
        filterId: String,
        filterValue: Filter.FilterValue,
        layoutId: Int,
        allCaps: Boolean,
        onItemClicked: (String, Filter.FilterValue, Boolean) -> Unit
): CompoundButton =
        (LayoutInflater.from(container.context)
                .inflate(layoutId, container, false) as CompoundButton)
                .apply {
                    setOnClickListener {
                        onItemClicked(filterId, filterValue, isChecked)
                    }
                    // createCompoundButtonsForFilters uses this tag to find the button again on
                    // later calls.
                    tag = filterValue.value
                    text = filterValue.name
                    isAllCaps = allCaps
                    container.addView(this)
                }

fun FilterSelection.createCompoundButtonsForFilters(
        container: ViewGroup,
        layoutId: Int,
        onItemClicked: (filterId: String, value: Filter.FilterValue, isCheckedNow: Boolean) -> Unit,
        allCaps: Boolean
) {
    val buttons = filter.values.map { value ->
        (container.findViewWithTag<CompoundButton>(value.value)
                ?: createAndAddCompoundView(container, id, value, layoutId, allCaps, onItemClicked)).apply {
            // A reused button keeps its original text and listener, and only its checked state is
            // refreshed.
            isChecked = getSelection().contains(value)
        }
    }

    // Any child not matched to a current value is dropped. For example, tags x, y with values y, z
    // keeps y, adds z and removes x.
    container.children
            .filterNot { it in buttons }
            .forEach { container.removeView(it) }
}
