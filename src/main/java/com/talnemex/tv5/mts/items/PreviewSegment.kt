/*
 * Immutable segment record carrying an id, a refresh trigger type, and an optional name and
 * deeplink.
 */
package com.talnemex.tv5.mts.items

data class PreviewSegment(
    override val id: String,
    override val name: String?,
    override val refreshTriggerType: RefreshTriggerType,
    override val deeplink: String?
) : SegmentWithDetails
