/*
 * Combines watch-progress fetching and channel event loading for the given items; each time either
 * source emits, progress is filled in from cache and the result passed to fillChannels.
 */
package com.talnemex.tv5.mts.utils

import rx.Observable

class SegmentItemsRefresher {
    private val eventsRefresher = CurrentEventsRefresher()
    private val watchProgressManager = WatchProgressManager()

    fun <T> refreshItems(items: List<T>): Observable<List<T>> {
        return Observable.combineLatest(
            watchProgressManager.fetchProgressFor(items),
            eventsRefresher.loadEventsFor(items)
        ) { _, _ ->
            val itemsWithProgress = watchProgressManager.fillItems(items)
            eventsRefresher.fillChannels(itemsWithProgress)
        }
    }
}
