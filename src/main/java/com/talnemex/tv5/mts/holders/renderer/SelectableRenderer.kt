/*
 * Wraps another renderer to show a selection overlay: it toggles the foreground view from the
 * wrapper's selected flag, then passes the wrapped item to the inner renderer.
 */
package com.talnemex.tv5.mts.holders.renderer

import android.view.View

import com.torbedor.tv.mts.R
import com.talnemex.difflist.WithId
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.tv5.mts.items.SelectableItemWrapper

class SelectableRenderer<T : WithId>(itemView: View, val renderer: ViewHolderRenderer<T>) :
    ViewHolderRenderer<SelectableItemWrapper<T>> {
    private val foreground = itemView.findViewById<View>(R.id.selectedForeground)

    override fun render(item: SelectableItemWrapper<T>) {
        foreground.visible = item.isSelected
        renderer.render(item.segmentItem)
    }
}
