/*
 * Segment record that adds an optional background image, plus background and text colours kept as
 * unparsed strings.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.tv5.cattani.data.Image

data class PostersWithBackgroundSegment(
    override val id: String,
    override val name: String?,
    override val refreshTriggerType: RefreshTriggerType,
    override val deeplink: String?,
    val background: Image?,
    val backgroundColor: String?,
    val textColor: String?
) : SegmentWithDetails
