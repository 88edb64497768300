/*
 * Decorates a reference renderer: it renders the wrapped segment item, then recolours name and
 * description from the item's optional text color, falling back to resource colors.
 */
package com.talnemex.tv5.mts.holders.renderer

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.torbedor.tv.mts.R
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentItemWithStyle
import com.talnemex.tv5.utils.ColorsUtils

import kotlin.math.roundToInt

class SegmentItemWithStyleRenderer<T : SegmentItem>(val renderer: ReferenceRenderer<T>) :
    ViewHolderRenderer<SegmentItemWithStyle<T>> {
    override fun render(item: SegmentItemWithStyle<T>) {
        renderer.render(item.segmentItem)
        renderer.name.setTextColor(
            item.textColor?.let { ColorsUtils.parseColor(it) }
                ?: ContextCompat.getColor(renderer.name.context, R.color.text_primary_color)
        )
        // The description uses the same color at half opacity: 255 × 0.5 = 127.5, which rounds to
        // alpha 128. With no text color it uses the secondary color.
        renderer.description.setTextColor(
            item.textColor?.let { it ->
                ColorsUtils.parseColor(it)
                    .let { ColorUtils.setAlphaComponent(it, (255 * 0.5).roundToInt()) }
            } ?: ContextCompat.getColor(renderer.name.context, R.color.text_secondary_color)
        )
    }
}
