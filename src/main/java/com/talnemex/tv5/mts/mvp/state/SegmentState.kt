/*
 * Models a segment screen as either loading, known only by its title, or showing a segment with
 * its item list.
 */
package com.talnemex.tv5.mts.mvp.state

import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState

sealed class SegmentState {
    /**
     * Both variants carry this, so filters can be read before the segment has loaded.
     */
    abstract val filterState: FilterState

    data class Loading(
        val title: String,
        override val filterState: FilterState
    ) : SegmentState()

    data class Showing(
        val segment: Segment,
        override val filterState: FilterState,
        val listState: ItemsListState<SegmentItem>
    ) : SegmentState()
}
