/*
 * Snapshot of a list's items plus a loading flag, with checks that tell an empty result apart from
 * a first load.
 */
package com.talnemex.tv5.mts.mvp.interactor.incremental

data class ItemsListState<out T>(val items: List<T>, val isLoading: Boolean) {

    fun filterItems(filter: (T) -> Boolean): ItemsListState<T> {
        return copy(
            items = items.filter(filter)
        )
    }

    /**
     * Empty items while still loading count as a start of loading instead.
     */
    fun isEmpty(): Boolean = items.isEmpty() && !isLoading

    fun isStartLoading(): Boolean = items.isEmpty() && isLoading

    fun <R> mapItems(map: (T) -> R) = ItemsListState(items.map(map), isLoading)

    companion object {
        fun <T> loading(): ItemsListState<T> = ItemsListState(listOf(), true)
    }
}
