/*
 * Adds a fixed gap after each grid item: spacing below it and on its end side (the right, or the
 * left when `isRtl` is true). A holder whose exact class is in the excluded set loses only the
 * bottom gap and keeps the side one. `setTo` registers the decoration and shrinks the list's end
 * padding by the gap, so item gaps plus padding are not counted twice.
 */
package com.talnemex.kotlin.extensions.recyclerview.decorations

import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.talnemex.kotlin.extensions.view.isRtl
import com.talnemex.kotlin.extensions.view.setSomePaddings
import kotlin.math.max
import kotlin.reflect.KClass

class GridSpaceDecoration private constructor(
        private val verticalSpaceSize: Int,
        private val horizontalSpaceSize: Int,
        private val noVerticalSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>>
) : RecyclerView.ItemDecoration() {

    constructor(spaceSize: Int, noVerticalSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>>)
            : this(spaceSize, spaceSize, noVerticalSpaceHolders)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The lookup compares exact runtime classes, so a subclass of a listed holder still gets
        // the bottom gap.
        val verticalSpaceSize = if (noVerticalSpaceHolders.contains(parent.getChildViewHolder(view)::class)) {
            0
        } else {
            verticalSpaceSize
        }
        if (parent.isRtl) {
            outRect.set(horizontalSpaceSize, 0, 0, verticalSpaceSize)
        } else {
            outRect.set(0, 0, horizontalSpaceSize, verticalSpaceSize)
        }
    }

    companion object {
        fun setTo(recyclerView: RecyclerView, spaceSize: Int, noVerticalSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>>) {
            recyclerView.addItemDecoration(GridSpaceDecoration(spaceSize, noVerticalSpaceHolders))
            // Trims the end padding by the gap but never below zero: padding 24 with a gap of 8
            // becomes 16, and padding 5 with a gap of 8 becomes 0.
            recyclerView.setSomePaddings(end = max(ViewCompat.getPaddingEnd(recyclerView) - spaceSize, 0))
        }
    }
}
