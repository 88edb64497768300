/*
 * Wraps RecyclerView scroll listeners and spacing decorations in lambda-friendly calls. Scroll
 * events are either passed straight through or routed via RecyclerViewScrollWrapper, which reports
 * span count, item total and the visible window used by the end-reached and visible-items helpers.
 * Each listener helper adds a new listener, so calling one twice registers two.
 */
package com.talnemex.kotlin.extensions.recyclerview

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.talnemex.kotlin.extensions.recyclerview.decorations.GridSpaceDecoration
import com.talnemex.kotlin.extensions.recyclerview.decorations.LinearEndSpaceDecoration
import kotlin.reflect.KClass

fun RecyclerView.addEndSpaceDecoration(
        spaceSize: Int,
        keepOriginalEndPadding: Boolean = false,
        noSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>> = setOf()
) {
    LinearEndSpaceDecoration.setTo(this, spaceSize, noSpaceHolders, keepOriginalEndPadding)
}

fun RecyclerView.addGridSpaceDecoration(spaceSize: Int, noVerticalSpaceHolders: Set<KClass<out RecyclerView.ViewHolder>> = setOf()) {
    GridSpaceDecoration.setTo(this, spaceSize, noVerticalSpaceHolders)
}

fun RecyclerView.addOnEndReachedListener(
        linesCountBeforeEnd: Int = 2,
        onEndReached: () -> Unit
) {
    addOnScrollListener(RecyclerViewScrollWrapper(
            object : RecyclerViewScrollWrapper.OnScrollListener {
                override fun onScroll(spanCount: Int, totalCount: Int, firstVisibleIndex: Int, visibleItemsCount: Int) {
                    val lastVisibleIndex = firstVisibleIndex + visibleItemsCount
                    // Rows left are the items past the visible window divided by span count,
                    // rounded down. With 50 items, 3 spans, first 38 and 6 visible, (50 - 44) / 3
                    // = 2, within the default 2, so onEndReached runs, and it runs again on every
                    // later report while this holds.
                    if ((totalCount - lastVisibleIndex) / spanCount <= linesCountBeforeEnd) {
                        onEndReached()
                    }
                }
            }
    ))
}

/**
 * dx and dy are dropped, and the listener runs on every scroll step.
 */
fun RecyclerView.addOnScrollListener(listener: () -> Unit) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            listener()
        }
    })
}

fun RecyclerView.addScrollStateChangeListener(listener: (newState: Int) -> Unit) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            listener(newState)
        }
    })
}

fun RecyclerView.addVisibleItemsPositionsListener(listener: (firstVisibleItem: Int, visibleItemsCount: Int) -> Unit) {
    addOnScrollListener(RecyclerViewScrollWrapper(
            object : RecyclerViewScrollWrapper.OnScrollListener {
                override fun onScroll(spanCount: Int, totalCount: Int, firstVisibleIndex: Int, visibleItemsCount: Int) {
                    listener(firstVisibleIndex, visibleItemsCount)
                }
            }
    ))
}

/**
 * Only a SimpleItemAnimator has this flag, and with any other animator or none this does nothing.
 * Turning it off stops the change animation when an item is updated in place.
 */
fun RecyclerView.disableDefaultChangeAnimation() {
    (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
}
