/*
 * Fetches and caches watch progress for content references found in a list, then copies it into
 * those references as a fraction. fetchProgressFor collects reference ids, requests only ids
 * missing from the shared concurrent map and stores the response there; fillItems reads that same
 * map, so it reflects whatever fetches have completed. Both do nothing for unauthorized users.
 */
package com.talnemex.tv5.mts.utils

import android.os.Bundle
import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.api.dto.WatchProgressDto
import com.talnemex.tv5.cattani.auth.UserAuthProvider
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import java.util.concurrent.ConcurrentHashMap
import rx.Observable

class WatchProgressManager {

    // Share of the content watched, or null unless it lies strictly between 0 and 1
    private fun calculateProgress(progress: WatchProgressDto?): Float? =
        progress
            ?.let { progress -> progress.timestamp?.let { timestamp -> progress.duration?.let { duration -> timestamp.toFloat() / duration } } }
            ?.coerceAtMost(1f)
            ?.takeIf { it < 1 && it > 0 }

    /**
     * Stored for ids the server returned nothing for, so they count as cached and are not
     * requested again.
     */
    private val emptyProgress = WatchProgressDto()

    /**
     * Keyed by reference id and shared by fetch and fill; the shown code only adds entries, so
     * they last as long as this instance.
     */
    private val watchProgressMap = ConcurrentHashMap<String, WatchProgressDto>()

    private fun fillReference(reference: SegmentItem.Reference): SegmentItem.Reference =
        reference.copy(watchProgress = calculateProgress(watchProgressMap[reference.id]))

    /**
     * Looks one level deep, at top-level references and references directly inside a
     * SegmentWithItems; other items are skipped and duplicate ids collapse in the set.
     */
    private fun findReferenceIds(items: List<Any?>): Set<String> {
        val ids = HashSet<String>()
        items.forEach { item ->
            when (item) {
                is SegmentItem.Reference -> ids.add(item.id)
                is SegmentWithItems<*> -> item.items
                    .filterIsInstance<SegmentItem.Reference>()
                    .forEach { ref -> ids.add(ref.id) }
            }
        }
        return ids
    }

    /**
     * Emits Unit at once via startWith, then again after a request completes; if every id is
     * already cached, the filter drops the request and only the first Unit is emitted.
     */
    fun <T> fetchProgressFor(items: List<T>): Observable<Unit> {
        if (!UserAuthProvider.getInstance().isAuthorized) {
            return Observable.just(Unit)
        }

        val references = findReferenceIds(items)
        if (references.isEmpty()) {
            return Observable.just(Unit)
        }

        // Only ids that are not cached yet are requested
        return Observable
            .just(Any())
            .map { references - watchProgressMap.keys }
            .filter { it.isNotEmpty() }
            .flatMap { ids ->
                Api.contentApi.watchProgress(ids.joinToString(","))
                    .toObservable()
                    .map { progress ->
                        watchProgressMap.putAll((ids - progress.data.keys).map { it to emptyProgress })
                        watchProgressMap.putAll(progress.data)
                        // The whole map, not just this response, is cached as two bundles keyed by
                        // id, with a missing timestamp or duration stored as 0.
                        WatchProgressPreloadCache.getInstance().cacheData(
                            bundleOf(
                                "progresses" to watchProgressMap.map { (id, progress) ->
                                    id to (progress.timestamp ?: 0L)
                                }.toTypedArray().toBundle(),
                                "durations" to watchProgressMap.map { (id, progress) ->
                                    id to (progress.duration ?: 0L)
                                }.toTypedArray().toBundle()
                            )
                        )
                    }
            }
            .startWith(Unit)
    }

    private fun Array<Pair<String, Long>>.toBundle() = Bundle().apply {
        forEach { (id, value) -> putLong(id, value) }
    }


    /**
     * Returns a new list in the same order, replacing references and segment children with copies
     * carrying the computed progress; other items pass through unchanged.
     */
    fun <T> fillItems(items: List<T>): List<T> {
        if (!UserAuthProvider.getInstance().isAuthorized) {
            return items
        }
        val result = ArrayList<T>(items.size)
        items.forEach { item ->
            val itemWithProgress = item.let { updateItem ->
                when (updateItem) {
                    is SegmentItem.Reference -> fillReference(updateItem)
                    is SegmentWithItems<*> -> updateItem.mapItems { if (it is SegmentItem.Reference) fillReference(it) else it }
                    else -> updateItem
                }
            }
            result.add(itemWithProgress as T)
        }
        return result
    }
}
