/*
 * Binds a channel reference into a horizontal card on top of the base binding: the schedule text,
 * the channel name, an optional logo and the event timeline.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View

import com.torbedor.tv.mts.R
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.tv5.mts.extensions.showEventTimeLine
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.view.ImageViewTv5

class ChannelHorizontalPreviewRenderer(itemView: View) : ReferenceRenderer<SegmentItem.ChannelReference>(itemView) {
    private val logo: ImageViewTv5? = itemView.findViewById(R.id.logo)

    override fun render(item: SegmentItem.ChannelReference) {
        super.render(item)

        name.text = if (item.scheduleUnavailable) {
            name.context.getString(R.string.schedule_unavailable)
        } else {
            item.currentEvent?.name
        }
        description.text = item.info.name

        // An empty logo counts as absent, so the logo view is hidden. A recycled view keeps its
        // old image, but that image stays hidden.
        val imageEntity = item.info.images.logo?.takeIf { !it.isEmpty() }

        imageEntity?.let {
            logo?.setImageEntity(it)
        }
        logo?.visible = imageEntity != null

        progress?.let {
            it.showEventTimeLine(item.currentEvent)
        }
    }
}
