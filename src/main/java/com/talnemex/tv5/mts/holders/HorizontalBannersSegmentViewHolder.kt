/*
 * Declares a row holder for horizontal banner segments that adds nothing of its own, so title,
 * "more" button, horizontal list, scroll restore and item clicks all come from
 * SegmentWithDetailsViewHolder and SegmentViewHolderBase.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.tv5.mts.items.HorizontalBannersSegment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams

/**
 * Takes onMoreClick before itemClickListener, but hands them to the parent in its order, listener
 * first.
 */
class HorizontalBannersSegmentViewHolder(
    itemView: View,
    onMoreClick: (HorizontalBannersSegment) -> Unit,
    itemClickListener: (SegmentItem) -> Unit,
    scrollPositionStorage: ScrollPositionStorage,
    adapterCreator: DiffAdapterFactory<SegmentItemsAdapterParams>
) : SegmentWithDetailsViewHolder<HorizontalBannersSegment>(
    itemView,
    itemClickListener,
    onMoreClick,
    scrollPositionStorage,
    adapterCreator
)
