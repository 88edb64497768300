/*
 * Adds an optional deeplink string to the Segment contract.
 */
package com.talnemex.tv5.mts.items

interface SegmentWithDetails: Segment {
    val deeplink: String?
}
