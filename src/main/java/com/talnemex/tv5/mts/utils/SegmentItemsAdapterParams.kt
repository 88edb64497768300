/*
 * Holds the click callback passed to segment item adapters.
 */
package com.talnemex.tv5.mts.utils

import com.talnemex.tv5.mts.items.SegmentItem

data class SegmentItemsAdapterParams(
        val itemClickListener: (SegmentItem) -> Unit
)
