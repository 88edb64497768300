/*
 * Defines the contract for a list of segments with their items. The view renders an ItemsListState
 * of SegmentWithItems, and the presenter handles item clicks and scrolling near the end.
 */
package com.talnemex.tv5.mts.mvp.contract

import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.mvp.interactor.incremental.CanHandleScrollNearToEnd
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState

class SegmentsList {
    interface View {
        fun renderState(state: ItemsListState<SegmentWithItems<*>>)
    }

    interface Presenter : CanHandleScrollNearToEnd {
        fun handleItemClick(item: SegmentItem)
    }
}
