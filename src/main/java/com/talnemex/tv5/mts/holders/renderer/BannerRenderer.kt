/*
 * Binds a segment item's thumbnail into the view's image; with no thumbnail, render sets nothing,
 * so the image already there stays.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View

import com.talnemex.tv5.R
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.view.ImageViewTv5

class BannerRenderer<T : SegmentItem>(itemView: View) : ViewHolderRenderer<T> {
    val image = itemView.findViewById<View>(R.id.image) as ImageViewTv5

    override fun render(item: T) {
        item.info.images.thumbnail?.let {
            image.setImageEntity(it)
        }
    }
}
