/*
 * Declares a row holder for poster segments, which relies entirely on SegmentWithDetailsViewHolder
 * for title, "more" button, list setup and saved horizontal scroll.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.tv5.mts.items.PostersSegment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams

/**
 * Same wiring as the other plain segment holders; only the segment type differs.
 */
class PostersSegmentViewHolder(
    itemView: View,
    onMoreClick: (PostersSegment) -> Unit,
    itemClickListener: (SegmentItem) -> Unit,
    positionStorage: ScrollPositionStorage,
    adapterCreator: DiffAdapterFactory<SegmentItemsAdapterParams>
) : SegmentWithDetailsViewHolder<PostersSegment>(
    itemView,
    itemClickListener,
    onMoreClick,
    positionStorage,
    adapterCreator
)
