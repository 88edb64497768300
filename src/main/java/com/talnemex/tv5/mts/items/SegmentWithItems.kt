/*
 * Pairs a segment with an untyped item list, reusing the segment's id as its own.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId

data class SegmentWithItems<T: WithId>(
    val segment: T,
    val items: List<Any>,
): WithId {
    override val id = segment.id

    /**
     * Returns a copy with each item converted in order, keeping the same segment and id.
     */
    fun mapItems(converter: (Any) -> Any): SegmentWithItems<T> {
        return copy(items = items.map { converter(it) })
    }
}
