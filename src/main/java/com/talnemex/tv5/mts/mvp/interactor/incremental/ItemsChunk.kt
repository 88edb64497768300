/*
 * Holds one loaded page of items with the params of the following page, and merges pages while
 * keeping the newest page's params and total.
 */
package com.talnemex.tv5.mts.mvp.interactor.incremental

import com.talnemex.tv5.mts.items.PaginationParams

data class ItemsChunk<out TItem>(
    val items: List<TItem>,
    val nextChunkParams: PaginationParams? = null,
    val possibleTotalCount: Int? = null
) {

    /**
     * True while more pages exist and fewer than count items are loaded, so a count of 0 always
     * gives false.
     */
    fun hasNextChunkAndLessLoadedItems(count: Int): Boolean {
        return nextChunkParams != null && items.size < count
    }

    fun <R> mapItems(transform: (TItem) -> R): ItemsChunk<R> {
        // mapNotNull drops any null results of transform, so the mapped chunk can be shorter.
        return ItemsChunk(items.mapNotNull { transform(it) }, nextChunkParams, possibleTotalCount)
    }

    companion object {
        fun <T> combine(
            previous: ItemsChunk<T>,
            next: ItemsChunk<T>
        ): ItemsChunk<T> {
            return next.copy(
                items = previous.items + next.items
            )
        }
    }
}
