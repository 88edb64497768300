/*
 * Pairs a segment item with an optional text colour string, reusing the item's id.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId

data class SegmentItemWithStyle<T: SegmentItem>(
    val segmentItem: T,
    val textColor: String?
): WithId {
    override val id = segmentItem.id
}
