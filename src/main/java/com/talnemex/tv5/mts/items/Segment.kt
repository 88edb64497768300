package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId
import com.talnemex.tv5.cattani.api.dto.SegmentDto
import com.talnemex.tv5.cattani.data.Image
import java.io.Serializable

/**
 * Class represents a segment
 *
 * @property id The id of the segment
 * @property name The name of the segment
 * @property refreshTriggerType Refresh rule for the segment
 */
interface Segment : WithId, Serializable {
    val name: String?
    val refreshTriggerType: RefreshTriggerType

    /**
     * Type of segment data layout
     *
     * @property type [String] representation of the layout
     */
    enum class SegmentType(val type: String) {
        VerticalPosters("vertical_posters"),
        HorizontalPreviews("horizontal_preview"),
        PostersWithBackground("background_image"),
        Banners("banners"),
        HorizontalBanners("horizontal_banners");

        companion object {
            /**
             * Matching is exact and case-sensitive, and an unknown string gives null.
             */
            fun fromString(type: String) = values().find { it.type == type }
        }
    }

    companion object {

        /**
         * Creates specific segment from [SegmentDto]
         */
        fun fromDto(dto: SegmentDto): Segment {
            // -1 means refresh on resume, while 0 and null both mean never. Any other value
            // becomes an Interval, including negatives other than -1.
            val type = when(dto.refreshInterval) {
                -1 -> RefreshTriggerType.WhenResumed
                0 -> RefreshTriggerType.Never
                null -> RefreshTriggerType.Never
                else -> RefreshTriggerType.Interval(dto.refreshInterval)
            }
            // An unknown layout and HorizontalPreviews both fall back to PreviewSegment.
            return when (SegmentType.fromString(dto.layout)) {
                SegmentType.VerticalPosters -> PostersSegment(dto.id, dto.name, type, dto.deeplink)
                SegmentType.PostersWithBackground -> PostersWithBackgroundSegment(dto.id, dto.name, type, dto.deeplink, Image.fromDto(dto.images, "poster"), dto.style?.backgroundColor, dto.style?.textColor)
                // BannersSegment takes the trigger before the name, unlike the other segment
                // types.
                SegmentType.Banners -> BannersSegment(dto.id, type, dto.name, dto.deeplink)
                SegmentType.HorizontalBanners -> HorizontalBannersSegment(dto.id, dto.name, type, dto.deeplink)
                else -> PreviewSegment(dto.id, dto.name, type, dto.deeplink)
            }
        }
    }
}
