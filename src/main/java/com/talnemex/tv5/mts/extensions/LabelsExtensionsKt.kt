/*
 * Shows an optional image in a BaseImageView at the view's laid-out height, with the width set
 * from the image's aspect ratio; content icons and watermarks both go through the same helper.
 */
package com.talnemex.tv5.mts.extensions

import android.view.View
import com.talnemex.tv5.cattani.data.Image
import com.talnemex.tv5.mts.items.ContentIcon
import com.talnemex.tv5.mts.items.Watermark
import com.talnemex.widgets.BaseImageView

fun BaseImageView.setContentIcon(contentIcon: ContentIcon?) {
    setImageWithFixedHeight(contentIcon?.icon)
}

fun BaseImageView.setImageWithFixedHeight(image: Image?) {
    if (image != null) {
        visibility = View.VISIBLE
        setImageEntity(image)

        val ratio = image.originalWidth.toFloat() / image.originalHeight
        // Only the width changes with the aspect: a 200x100 image at height 48 gives ratio 2 and
        // width 96.
        layoutParams.width = (ratio * layoutParams.height).toInt()
    } else {
        // INVISIBLE rather than GONE, so the view keeps its space in the layout when there is no
        // image.
        visibility = View.INVISIBLE
    }
}

fun BaseImageView.setWatermark(watermark: Watermark?) {
    setImageWithFixedHeight(watermark?.logo)
}
