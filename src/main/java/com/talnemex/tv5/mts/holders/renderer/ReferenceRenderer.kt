/*
 * Shared base for reference cards: it looks up the card's views once at construction. In render it
 * binds the thumbnail, the first label, up to two watermarks and up to two content icons from the
 * item's info. Subclasses call it first through super, then fill in text and progress.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.constraintlayout.widget.ConstraintLayout

import com.torbedor.tv.mts.R
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.tv5.mts.extensions.setContentIcon
import com.talnemex.tv5.mts.extensions.setWatermark
import com.talnemex.tv5.mts.items.ContentIcon
import com.talnemex.tv5.mts.items.Label
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.Watermark
import com.talnemex.tv5.mts.utils.LabelsViewHelper
import com.talnemex.tv5.view.ImageViewTv5

abstract class ReferenceRenderer<T : SegmentItem>(itemView: View): ViewHolderRenderer<T> {
    val image: ImageViewTv5 = itemView.findViewById(R.id.image)
    val name: TextView = itemView.findViewById(R.id.name)
    val description: TextView = itemView.findViewById(R.id.description)
    val labelText: TextView = itemView.findViewById(R.id.labelText)
    val contentProviderLogoTop: ImageViewTv5 = itemView.findViewById(R.id.contentProviderLogoTop)
    val contentProviderLogoBottom: ImageViewTv5 = itemView.findViewById(R.id.contentProviderLogoBottom)

    val labelLayout: ViewGroup = itemView.findViewById<FrameLayout>(R.id.labelLayout)
    /**
     * Progress and the two content icons are nullable, so layouts may leave them out; the other
     * views are declared non-null.
     */
    val progress: ProgressBar? = itemView.findViewById(R.id.progress)

    val contentIconLeft: ImageViewTv5? = itemView.findViewById(R.id.contentIconLeft)
    val contentIconRight: ImageViewTv5? = itemView.findViewById(R.id.contentIconRight)
    val iconsBackground = itemView.findViewById<ConstraintLayout>(R.id.contentIconsBackground)

    /**
     * Icons fill the right slot first: with one icon it goes right and the left slot gets null.
     * The background shows whenever at least one icon exists, and icons after the second are
     * ignored.
     */
    private fun setContentIcons(icons: List<ContentIcon>) {
        iconsBackground.visible = icons.isNotEmpty()
        contentIconRight?.setContentIcon(icons.firstOrNull())
        contentIconLeft?.setContentIcon(icons.getOrNull(1))
    }

    /**
     * Only the first label is shown; an empty list passes null to the helper.
     */
    private fun setLabels(labels: List<Label>) {
        LabelsViewHelper.setLabel(labelText, labelLayout, labels.firstOrNull())
    }

    /**
     * The first watermark goes to the top logo and the second to the bottom; any others are
     * ignored.
     */
    private fun setWatermarks(watermarks: List<Watermark>) {
        contentProviderLogoTop.setWatermark(watermarks.firstOrNull())
        contentProviderLogoBottom.setWatermark(watermarks.getOrNull(1))
    }

    @CallSuper
    override fun render(item: T) {
        image.setImageEntity(item.info.images.thumbnail)

        setLabels(item.info.labels)
        setWatermarks(item.info.watermarks)
        setContentIcons(item.info.icons)
    }
}
