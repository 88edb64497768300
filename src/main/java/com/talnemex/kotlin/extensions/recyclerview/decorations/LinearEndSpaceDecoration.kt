/*
 * Adds a gap after each item of a linear list, placed along the scroll axis. A vertical list gets
 * bottom spacing; a horizontal list gets end spacing, which is on the left when `isRtl` is true.
 * Holders in the excluded set keep the empty rectangle. `setTo` registers the decoration and, for
 * horizontal lists only, takes the gap back out of the end padding.
 */
package com.talnemex.kotlin.extensions.recyclerview.decorations

import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnemex.kotlin.extensions.view.isRtl
import com.talnemex.kotlin.extensions.view.setSomePaddings
import kotlin.math.max
import kotlin.reflect.KClass

class LinearEndSpaceDecoration private constructor(
        private val spaceSize: Int,
        private val noSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>>
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!noSpaceHolders.contains(parent.getChildViewHolder(view)::class)) {
            // The list must already use a `LinearLayoutManager`; any other or missing layout
            // manager makes this cast fail during layout.
            val manager = (parent.layoutManager as LinearLayoutManager)
            // Only one of these two values can be nonzero, so each item is offset along a single
            // axis.
            val verticalSpace = if (manager.orientation == LinearLayoutManager.VERTICAL) spaceSize else 0
            val horizontalSpace = if (manager.orientation == LinearLayoutManager.HORIZONTAL) spaceSize else 0
            if (parent.isRtl) {
                outRect.set(horizontalSpace, 0, 0, verticalSpace)
            } else {
                outRect.set(0, 0, horizontalSpace, verticalSpace)
            }
        }
    }

    companion object {
        fun setTo(recyclerView: RecyclerView, spaceSize: Int, noSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>>, keepOriginalEndPadding: Boolean = false) {
            recyclerView.addItemDecoration(LinearEndSpaceDecoration(spaceSize, noSpaceHolders))
            val manager = recyclerView.layoutManager
            // Only horizontal lists are trimmed, because there the last item's end gap overlaps
            // the end padding; `keepOriginalEndPadding` skips the trim.
            if (!keepOriginalEndPadding && manager is LinearLayoutManager && manager.orientation == LinearLayoutManager.HORIZONTAL) {
                // The trim is floored at zero: padding 20 with a gap of 8 becomes 12.
                recyclerView.setSomePaddings(end = max(ViewCompat.getPaddingEnd(recyclerView) - spaceSize, 0))
            }
        }
    }
}
