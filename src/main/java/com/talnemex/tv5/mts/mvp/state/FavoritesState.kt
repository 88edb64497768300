/*
 * Models the favorites screen as exactly one of three states: loading, empty or showing.
 */
package com.talnemex.tv5.mts.mvp.state

import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState

sealed class FavoritesState {
    object Loading : FavoritesState()
    object Empty : FavoritesState()
    /**
     * The only state carrying content: the segment, its filters, the item list state, selected
     * item ids and a list-disabled flag.
     */
    data class Showing(
        val segment: Segment,
        val filterState: FilterState,
        val listState: ItemsListState<SegmentItem>,
        val selectedItemsIds: List<String>,
        val isListDisabled: Boolean
    ) : FavoritesState()
}
