/*
 * Holds one banner segment's id, refresh trigger, optional name and optional deeplink.
 */
package com.talnemex.tv5.mts.items

data class BannersSegment(
        override val id: String,
        override val refreshTriggerType: RefreshTriggerType,
        override val name: String?,
        val deeplink: String?
) : Segment
