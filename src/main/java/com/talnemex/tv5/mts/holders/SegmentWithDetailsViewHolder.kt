/*
 * Adds a title and a "more" button to the scroll-restoring segment row. bind fills the title from
 * the segment name after the base class has loaded the items, and the button reports the currently
 * bound segment.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithDetails
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams

abstract class SegmentWithDetailsViewHolder<T : SegmentWithDetails>(
    itemView: View,
    private val itemClickListener: (SegmentItem) -> Unit,
    onMoreClick: (T) -> Unit,
    scrollPositionStorage: ScrollPositionStorage,
    builder: DiffAdapterFactory<SegmentItemsAdapterParams>
) : SegmentViewHolderBase<T>(itemView, itemClickListener, scrollPositionStorage, builder) {
    protected val title: TextView = itemView.findViewById(R.id.title)
    protected val more: Button = itemView.findViewById(R.id.more)

    init {
        more.setOnClickListener {
            // Reads the bound item at click time, so a recycled holder reports its newest segment;
            // with no item bound, the click does nothing.
            item?.segment?.let { onMoreClick(it) }
        }
    }

    /**
     * Calls the base first so items and scroll restore are handled before the title changes.
     */
    override fun bind(item: SegmentWithItems<T>) {
        super.bind(item)
        title.setText(item.segment.name)
    }
}
