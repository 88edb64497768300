/*
 * Immutable segment record with an id, a refresh trigger type, and an optional name and deeplink.
 */
package com.talnemex.tv5.mts.items

data class HorizontalBannersSegment(
    override val id: String,
    override val name: String?,
    override val refreshTriggerType: RefreshTriggerType,
    override val deeplink: String?
) : SegmentWithDetails
