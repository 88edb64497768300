/*
 * Binds a quick-filter item by building chips for its filter selection inside a ChipGroup through
 * the shared createCompoundButtonsForFilters helper.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import com.google.android.material.chip.ChipGroup
import com.torbedor.tv.mts.R
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelectionQuick
import com.talnemex.tv5.mts.utils.createCompoundButtonsForFilters

class FilterQuickViewHolder(itemView: View, private val onItemClicked: (String, Filter.FilterValue, Boolean) -> Unit) : TypedViewHolder<FilterSelectionQuick>(itemView) {

    private val filters = itemView.findViewById<ChipGroup>(R.id.filter_chips)

    override fun bind(wrapper: FilterSelectionQuick) {
        // with makes the selection the receiver of the extension helper. This holder passes the
        // chip layout and true, while the sort holder passes a radio-button layout and false.
        with(wrapper.filterSelection) {
            createCompoundButtonsForFilters(filters, R.layout.item_filter_chip, onItemClicked, true)
        }
    }
}
