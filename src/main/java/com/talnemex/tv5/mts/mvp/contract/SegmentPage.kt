/*
 * Defines the contract for a segment page. The view renders SegmentState and builds its filter
 * dialog from that whole state. The presenter handles item clicks, filter selection, toggling and
 * removal, the EPG button, and scrolling near the end.
 */
package com.talnemex.tv5.mts.mvp.contract

import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.interactor.incremental.CanHandleScrollNearToEnd
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.mvp.state.SegmentState

class SegmentPage {
    interface View {
        fun renderState(state: SegmentState)
        fun showFilterChoiceDialog(state: SegmentState)
    }

    interface Presenter : CanHandleScrollNearToEnd {
        fun onItemClick(item: SegmentItem)
        fun onFilterValueSelect(value: FilterState)
        fun onFilterToggle(filterId: String, filterValue: Filter.FilterValue, checked: Boolean)
        fun onFilterRemove(filterId: String)
        fun onFilterChoiceRequested()
        fun onEpgButtonClicked()
    }
}
