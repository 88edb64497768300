/*
 * Adapts a ViewHolderRenderer to TypedViewHolder, so binding an item just hands it to the
 * renderer.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.difflist.WithId
import com.talnemex.tv5.mts.holders.renderer.ViewHolderRenderer

/**
 * Clicks do nothing unless onItemClick is given; all drawing is left to renderer.
 */
class RendererViewHolder<T : WithId>(
    itemView: View,
    onItemClick: (T) -> Unit = {},
    val renderer: ViewHolderRenderer<T>
) : TypedViewHolder<T>(itemView, onItemClick) {
    override fun bind(item: T) {
        renderer.render(item)
    }
}
