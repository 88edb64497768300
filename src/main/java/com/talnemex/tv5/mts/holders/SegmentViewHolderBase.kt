/*
 * Shows one segment as a horizontal RecyclerView and remembers how far the user scrolled it. The
 * constructor wires a layout manager, an adapter built from the factory, a pool of views from the
 * factory, and a start-snapping helper. A scroll listener adds up the pixels scrolled since bind.
 * unbind saves that distance under the segment id and item ids, and the next bind of the same
 * segment scrolls back to it.
 */
package com.talnemex.tv5.mts.holders

import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapter
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.difflist.WithId
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams
import com.talnemex.tv5.mts.utils.adapter

abstract class SegmentViewHolderBase<T : Segment>(
    itemView: View,
    itemClickListener: ((SegmentItem) -> Unit),
    private val scrollPositionStorage: ScrollPositionStorage,
    builder: DiffAdapterFactory<SegmentItemsAdapterParams>
) : TypedViewHolder<SegmentWithItems<T>>(itemView) {
    /**
     * Net horizontal pixels scrolled since the last bind; for example, 120 right then 20 back
     * gives 100.
     */
    private var scrollXDistance: Int = 0
    protected val list: RecyclerView = itemView.findViewById(R.id.list)

    private var currentItemId: String = ""
    /**
     * Ids of the items the adapter currently shows, kept so the stored position can be matched to
     * this exact content.
     */
    private var currentItemIds: List<String> = arrayListOf()

    protected val layoutManager = LinearLayoutManager(list.context, LinearLayoutManager.HORIZONTAL, false)
    private var adapter: DiffAdapter? = null

    init {
        list.layoutManager = layoutManager
        adapter = builder.adapter(itemClickListener)
        list.adapter = adapter
        // The recycled view pool comes from the factory, so views can be reused beyond this row's
        // own adapter.
        list.setRecycledViewPool(builder.getPersistentRecycledViewPool())
        list.disableDefaultChangeAnimation()
        list.addOnScrollListener(OnScrollListener())
        GravitySnapHelper(Gravity.START).attachToRecyclerView(list)
    }

    private fun getIdsList(ids: List<Any>): List<String> {
        // Items without an id become empty strings, so the list keeps the adapter's length and
        // order.
        return ids.map { (it as? WithId)?.id ?: "" }
    }

    /**
     * Subclasses override this to add or wrap items; the ids are taken from its result.
     */
    protected open fun getItemsForAdapter(item: SegmentWithItems<T>): List<Any> {
        return item.items
    }

    override fun unbind() {
        // Saves before the base unbind, while the current segment id, item ids and distance are
        // still set.
        scrollPositionStorage.putPosition(currentItemId, currentItemIds, scrollXDistance)
        super.unbind()
    }

    override fun bind(item: SegmentWithItems<T>) {
        currentItemId = item.id
        // The reset comes before restoring, because the restore sets the stored distance itself
        // and no scroll from before it may be counted.
        scrollXDistance = 0
        val itemsForAdapter = getItemsForAdapter(item)
        adapter?.showItems(itemsForAdapter)
        currentItemIds = getIdsList(itemsForAdapter)
        val position: Int = scrollPositionStorage.getPosition(item.id, currentItemIds)
        // A positive stored distance is applied after the new items are laid out; otherwise the
        // recycled list is returned to its start.
        if (position > 0) {
            list.post {
                // Moves item 0 left by the stored pixels, then sets the counter outright so pixels
                // counted during the jump are dropped.
                layoutManager.scrollToPositionWithOffset(0, -position)
                scrollXDistance = position
            }
        } else {
            list.scrollToPosition(0)
        }
    }

    /**
     * Counts only dx; the vertical dy is ignored because the list scrolls horizontally.
     */
    private inner class OnScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollXDistance += dx
        }
    }
}
