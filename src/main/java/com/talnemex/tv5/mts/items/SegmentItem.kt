package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId
import com.talnemex.tv5.cattani.api.dto.ReferenceDto
import com.talnemex.tv5.cattani.data.Images
import com.talnemex.tv5.data.Event
import java.io.Serializable

/**
 * Representation of a container in dashboard
 *
 * @property id The id of the segment item.
 * @property info The data of the segment item.
 */
sealed class SegmentItem : WithId, Serializable {
    abstract val info: SegmentItemInfo
    /**
     * The id always comes from info, so items with equal info ids compare as the same entry.
     */
    override val id: String
        get() = info.id

    /**
     * fromDto always creates this with watchProgress null.
     */
    data class Reference(
        override val info: SegmentItemInfo,
        val watchProgress: Float?
    ) : SegmentItem()

    data class ChannelReference(
        override val info: SegmentItemInfo,
        val epgId: String,
        val currentEvent: Event?,
        val scheduleUnavailable: Boolean
    ) : SegmentItem()

    /**
     * This type is Serializable so that items holding it can be serialized with SegmentItem.
     */
    data class SegmentItemInfo(
        val id: String,
        val type: String,
        val name: String?,
        val summary: String?,
        val deeplink: String?,
        val labels: List<Label>,
        val watermarks: List<Watermark>,
        val icons: List<ContentIcon>,
        val accessLevel: Int,
        val ageRestriction: Int,
        val images: Images
    ) : Serializable

    companion object {
        /**
         * A missing accessLevel or ageRestriction defaults to 0.
         */
        private fun infoFromReference(dto: ReferenceDto, labels: List<Label>, watermarks: List<Watermark>, icons: List<ContentIcon>) = SegmentItemInfo(
            id = dto.id,
            type = dto.reference.get().type,
            name = dto.name,
            summary = dto.summary,
            deeplink = dto.deeplink,
            labels = labels,
            watermarks = watermarks,
            icons = icons,
            images = Images.fromDto(dto.images),
            accessLevel = dto.accessLevel ?: 0,
            ageRestriction = dto.ageRestriction ?: 0
        )

        /**
         * Creates [SegmentItem] from [ReferenceDto], enriched with [labels], [watermarks] and [icons]
         *
         * @param dto The dto from which the item should be extracted.
         * @param labels The list of labels for the item.
         * @param watermarks The list of watermarks for the item.
         * @param icons The list of icons for the item.
         */
        fun fromDto(dto: ReferenceDto, labels: List<Label>, watermarks: List<Watermark>, icons: List<ContentIcon>): SegmentItem {
            val type = dto.reference.get().type
            val info = infoFromReference(dto, labels, watermarks, icons)
            // Only the exact type "channel" yields a ChannelReference. Every other type, including
            // unknown ones, becomes a plain Reference. A new channel item has no current event and
            // its schedule marked unavailable. A missing epgMeta or epgId becomes an empty epgId.
            return when (type) {
                "channel" -> ChannelReference(
                    info = info,
                    epgId = dto.epgMeta?.epgId ?: "",
                    currentEvent = null,
                    scheduleUnavailable = true
                )
                else -> Reference(
                    info = info,
                    watchProgress = null
                )
            }
        }
    }
}
