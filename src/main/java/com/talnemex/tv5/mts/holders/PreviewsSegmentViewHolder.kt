/*
 * Declares a row holder for preview segments, adding no behaviour beyond
 * SegmentWithDetailsViewHolder's title, "more" button and scroll-restoring horizontal list.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.tv5.mts.items.PreviewSegment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams

/**
 * Only the segment type parameter sets it apart from the banner and poster holders.
 */
class PreviewsSegmentViewHolder(
    itemView: View,
    onMoreClick: (PreviewSegment) -> Unit,
    itemClickListener: (SegmentItem) -> Unit,
    scrollPositionStorage: ScrollPositionStorage,
    adapterCreator: DiffAdapterFactory<SegmentItemsAdapterParams>
) : SegmentWithDetailsViewHolder<PreviewSegment>(
    itemView,
    itemClickListener,
    onMoreClick,
    scrollPositionStorage,
    adapterCreator
)
