/*
 * Binds a channel reference into a vertical poster after the base binding, in the same way as the
 * horizontal channel card but without a logo.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View

import com.torbedor.tv.mts.R
import com.talnemex.tv5.mts.extensions.showEventTimeLine
import com.talnemex.tv5.mts.items.SegmentItem

class ChannelVerticalPosterRenderer(itemView: View) : ReferenceRenderer<SegmentItem.ChannelReference>(itemView) {
    override fun render(item: SegmentItem.ChannelReference) {
        super.render(item)

        // The unavailable-schedule message takes priority over any current event; with no event
        // the name text becomes empty.
        name.text = if (item.scheduleUnavailable) {
            name.context.getString(R.string.schedule_unavailable)
        } else {
            item.currentEvent?.name
        }
        description.text = item.info.name

        progress?.let {
            it.showEventTimeLine(item.currentEvent)
        }
    }
}
