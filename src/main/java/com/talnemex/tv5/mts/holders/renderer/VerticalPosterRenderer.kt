/*
 * Binds a generic reference into a vertical poster: the base binding comes first, then name,
 * summary and, if the layout has a progress bar, watch progress.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View

import com.talnemex.tv5.mts.extensions.showWatchProgress
import com.talnemex.tv5.mts.items.SegmentItem

class VerticalPosterRenderer(
    itemView: View
) : ReferenceRenderer<SegmentItem.Reference>(itemView) {

    override fun render(item: SegmentItem.Reference) {
        super.render(item)

        name.text = item.info.name
        description.text = item.info.summary

        progress?.let {
            it.showWatchProgress(item.watchProgress)
        }
    }
}
