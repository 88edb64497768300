package com.talnemex.kotlin.extensions.recyclerview

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Turns RecyclerView scrolls into the visible range of items: the listener gets the span count,
 * the total count, the first visible index and the number of visible items. Nothing is reported
 * while no item is visible or for other layout managers.
 */
class RecyclerViewScrollWrapper(private val listener: OnScrollListener) : RecyclerView.OnScrollListener() {

    interface OnScrollListener {
        fun onScroll(spanCount: Int, totalCount: Int, firstVisibleIndex: Int, visibleItemsCount: Int)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val spanCount: Int
        val firstVisibleIndex: Int
        val lastVisibleIndex: Int
        when (val layoutManager = recyclerView.layoutManager) {
            is LinearLayoutManager -> {
                spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
                firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
                lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                spanCount = layoutManager.spanCount
                firstVisibleIndex = layoutManager.findFirstVisibleItemPositions(null)
                    .filter { it != RecyclerView.NO_POSITION }.minOrNull() ?: RecyclerView.NO_POSITION
                lastVisibleIndex = layoutManager.findLastVisibleItemPositions(null).maxOrNull() ?: RecyclerView.NO_POSITION
            }
            else -> return
        }
        if (firstVisibleIndex == RecyclerView.NO_POSITION || lastVisibleIndex == RecyclerView.NO_POSITION) return

        listener.onScroll(
            spanCount,
            recyclerView.layoutManager?.itemCount ?: 0,
            firstVisibleIndex,
            lastVisibleIndex - firstVisibleIndex + 1
        )
    }
}
