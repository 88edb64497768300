/*
 * Binds a filter as a title plus a ChipGroup of its values. It uses the same helper, chip layout
 * and true flag as the quick holder, but also sets a title.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import com.torbedor.tv.mts.R
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelection
import com.talnemex.tv5.mts.utils.createCompoundButtonsForFilters

class FilterViewHolder(itemView: View, private val onItemClicked: (String, Filter.FilterValue, Boolean) -> Unit) : TypedViewHolder<FilterSelection>(itemView) {

    private val title = itemView.findViewById<TextView>(R.id.title)
    private val filters = itemView.findViewById<ChipGroup>(R.id.filter_chips)

    override fun bind(selection: FilterSelection) {
        title.apply {
            text = selection.filter.name
        }
        // Called directly on the selection rather than inside with. Its clicks go straight to
        // onItemClicked.
        selection.createCompoundButtonsForFilters(filters, R.layout.item_filter_chip, onItemClicked, true)
    }
}
