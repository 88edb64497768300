/*
 * Binds a sort option group: the filter's name goes into the title, and the shared helper builds
 * radio buttons for its values inside a LinearLayout. Clicks are passed unchanged to
 * onItemClicked.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.tv.mts.R
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelectionSort
import com.talnemex.tv5.mts.utils.createCompoundButtonsForFilters

class FilterSortViewHolder(itemView: View, private val onItemClicked: (String, Filter.FilterValue, Boolean) -> Unit) : TypedViewHolder<FilterSelectionSort>(itemView) {

    private val title = itemView.findViewById<TextView>(R.id.title)
    private val filters: LinearLayout = itemView.findViewById(R.id.sort_options)

    override fun bind(wrapper: FilterSelectionSort) {
        with(wrapper.filterSelection) {
            title.text = filter.name
            // Unlike the two chip holders, this one passes a radio-button layout and false as the
            // last argument.
            createCompoundButtonsForFilters(filters, R.layout.item_filter_radio_button, onItemClicked, false)
        }
    }
}
