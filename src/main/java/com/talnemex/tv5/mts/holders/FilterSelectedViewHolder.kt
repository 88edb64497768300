/*
 * Shows one selected filter as its name plus the names of its selected values. The filter's id
 * goes back to the owner when the row or its close button is clicked.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torbedor.tv.mts.R
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.tv5.mts.items.FilterSelection

class FilterSelectedViewHolder(itemView: View, private val onItemClicked: (String) -> Unit, private val onCloseClicked: (String) -> Unit) : TypedViewHolder<FilterSelection>(itemView) {

    /**
     * Looked up as nullable, so if the layout has no click_container, only the close button
     * reacts.
     */
    private val clickHandler = itemView.findViewById<View?>(R.id.click_container)
    private val filterTitle = itemView.findViewById<TextView>(R.id.filter_title)
    private val filterValues = itemView.findViewById<TextView>(R.id.filter_values)
    private val closeButton = itemView.findViewById<ImageView>(R.id.close_button)

    /**
     * Id of the currently bound filter, read by both listeners at click time. The listeners are
     * set once in init, so they follow rebinding. Before the first bind, or when the id is null,
     * clicks do nothing.
     */
    private var itemId: String? = null

    init {
        closeButton.setOnClickListener {
            itemId?.let(onCloseClicked)
        }
        clickHandler?.setOnClickListener {
            itemId?.let(onItemClicked)
        }
    }

    override fun bind(item: FilterSelection) {
        itemId = item.filter?.id
        filterTitle.text = item.filter.name
        // Values named A and B give "A, B". An empty selection gives empty text.
        filterValues.text = item.selectedValues.map { it.name }.joinToString(", ")
    }
}
