/*
 * Binds a generic reference into a horizontal card: after the base binding it sets name and
 * summary, shows a non-empty logo and draws watch progress if the layout has a progress bar.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View

import com.torbedor.tv.mts.R
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.tv5.mts.extensions.showWatchProgress
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.view.ImageViewTv5

class HorizontalPreviewRenderer(itemView: View) : ReferenceRenderer<SegmentItem.Reference>(itemView) {
    private val logo: ImageViewTv5? = itemView.findViewById(R.id.logo)

    override fun render(item: SegmentItem.Reference) {
        super.render(item)

        name.text = item.info.name
        description.text = item.info.summary
        val imageEntity = item.info.images.logo?.takeIf { !it.isEmpty() }
        imageEntity?.let {
            logo?.setImageEntity(it)
        }
        // Visibility is reset on every bind, so a recycled card never shows a stale logo.
        logo?.visible = imageEntity != null
        progress?.let {
            it.showWatchProgress(item.watchProgress)
        }
    }
}
