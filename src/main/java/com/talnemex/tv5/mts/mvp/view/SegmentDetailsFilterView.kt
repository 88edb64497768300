/*
 * Shows a segment page's non-quick filters in a vertical RecyclerView through a DiffAdapter and
 * passes user toggles on to an optional Callback. renderState turns a FilterState into list items,
 * wrapping sort filters so they get their own layout, and each view holder forwards toggles to the
 * callback. The adapter and layout manager are attached on the first renderState call, not at
 * construction, so the RecyclerView has no adapter until state arrives.
 */
package com.talnemex.tv5.mts.mvp.view

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapter
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.tv5.mts.holders.FilterSortViewHolder
import com.talnemex.tv5.mts.holders.FilterViewHolder
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelection
import com.talnemex.tv5.mts.items.FilterSelectionSort
import com.talnemex.tv5.mts.mvp.state.FilterState

/**
 * UI Element for a segment details page with available filters.
 */
class SegmentDetailsFilterView(private val recyclerView: RecyclerView, private val callback: Callback?) {
    /**
     * Registers one layout and holder per item type; both holders call the callback through a safe
     * call, so toggles are dropped when it is null.
     */
    private val adapter: DiffAdapter =
        DiffAdapter.create {
            register(
                FilterSelection::class.java,
                R.layout.item_filter_options,
                defaultMaxRecycledViewCount,
                false,
                { _, view ->
                    FilterViewHolder(view) { filterId, filterValue, checked ->
                        callback?.onFilterToggle(filterId, filterValue, checked)
                    }
                },
                null
            )
            register(
                FilterSelectionSort::class.java,
                R.layout.item_filter_options_sort,
                defaultMaxRecycledViewCount,
                false,
                { _, view ->
                    FilterSortViewHolder(view) { filterId, filterValue, checked ->
                        callback?.onFilterToggle(filterId, filterValue, checked)
                    }
                },
                null
            )
        }

    init {
        recyclerView.disableDefaultChangeAnimation()
    }

    /**
     * UI elements kick off filter state changes by SegmentDetailsFilterView.Callback.onFilterToggle
     */
    interface Callback {
        fun onFilterToggle(filterId: String, filterValue: Filter.FilterValue, checked: Boolean)
    }

    /**
     * Modify UI to match filter state
     */
    fun renderState(state: FilterState) {
        // Drops quick filters, then orders the rest by filter type position; entries without a
        // type come first because sortedBy places nulls before values.
        adapter.showItems(
            state.selection
                .filter { !it.filter.isQuick }
                .sortedBy { it.filter.filterType?.position }
                .map {
                    if (it.filter.isSort) FilterSelectionSort(it)
                    else it
                }
        )
        // Attaching only while no adapter is set keeps later renders from replacing the layout
        // manager.
        if (recyclerView.adapter == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
        }
    }
}
