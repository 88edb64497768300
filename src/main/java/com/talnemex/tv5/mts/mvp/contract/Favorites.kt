/*
 * Defines the contract for the favorites page. The view renders a FavoritesState and opens a
 * filter dialog. The presenter takes item clicks, filter selection, toggling and removal, back
 * presses, long presses, removal and reordering of items, and scroll-near-end handling inherited
 * from CanHandleScrollNearToEnd.
 */
package com.talnemex.tv5.mts.mvp.contract

import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.interactor.incremental.CanHandleScrollNearToEnd
import com.talnemex.tv5.mts.mvp.state.FavoritesState
import com.talnemex.tv5.mts.mvp.state.FilterState

class Favorites {
    interface View {
        fun renderState(state: FavoritesState)
        fun showFilterChoiceDialog(filterState: FilterState)
    }

    interface Presenter : CanHandleScrollNearToEnd {
        fun onItemClick(item: SegmentItem)
        fun onFilterValueSelect(value: FilterState)
        fun onFilterToggle(filterId: String, filterValue: Filter.FilterValue, checked: Boolean)
        fun onFilterRemove(filterId: String)
        fun onFilterChoiceRequested()
        fun onBackPressed(): Boolean
        fun onReorderingFinish()
        fun removeItems()
        fun moveItemAfterTarget(item: SegmentItem, target: SegmentItem)
        fun onLongPress(item: SegmentItem)
    }
}
