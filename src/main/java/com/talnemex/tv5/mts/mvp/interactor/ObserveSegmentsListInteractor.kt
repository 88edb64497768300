/*
 * Builds a paged list of segments, each paired with its own items, and keeps those items fresh.
 * Segment pages come from ObserveListStateInteractor, and each new page state first loads items
 * for segments missing from an in-memory cache. A 30-second ticker then reloads segments whose
 * refresh trigger marks their cache as stale, and every finished reload re-emits the same state.
 * Segments left without items are dropped, and the result passes through SegmentItemsRefresher.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.mts.items.PaginationParams
import com.talnemex.tv5.mts.items.RefreshTriggerType
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.mvp.interactor.incremental.CanHandleScrollNearToEnd
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsChunk
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState
import com.talnemex.tv5.mts.mvp.interactor.incremental.ObserveListStateInteractor
import com.talnemex.tv5.mts.utils.SegmentItemsRefresher
import rx.Observable
import rx.Single
import java.util.concurrent.TimeUnit

class ObserveSegmentsListInteractor(
        getSegments: (PaginationParams) -> Single<ItemsChunk<Segment>>,
        private val getSegmentItems: (String) -> Single<ItemsChunk<SegmentItem>>
) : CanHandleScrollNearToEnd {

    private data class CachedItems(
            val items: List<SegmentItem>,
            val cachedAt: Long = System.currentTimeMillis()
    )

    /**
     * Keyed by segment id and shared by the loaders, the staleness check and fillSegments; a batch
     * is written only once every request in it has loaded.
     */
    private val segmentItemsCache = hashMapOf<String, CachedItems>()
    private val itemsRefresher = SegmentItemsRefresher()

    private val observeSegmentsInteractor = ObserveListStateInteractor(getSegments, PaginationParams(20, 0))

    /**
     * Reset by each interact() call; WhenResumed segments whose items were cached before this
     * moment count as stale.
     */
    private var resumedAt = System.currentTimeMillis()

    private fun fillSegments(segments: ItemsListState<Segment>): ItemsListState<SegmentWithItems<Segment>> =
            segments
                    .mapItems {
                        // Segments absent from the cache get an empty list here and are removed by
                        // the filter below.
                        SegmentWithItems(it, segmentItemsCache[it.id]?.items.orEmpty())
                    }
                    .filterItems { it.items.isNotEmpty() }

    private fun isSegmentCacheOutdated(segment: Segment, cached: CachedItems?, now: Long): Boolean {
        // A missing entry counts as cached at time 0, so it is outdated under either trigger; with
        // an Interval of 60000 ms, items cached at 1000 become stale once now passes 61000.
        val cachedAt = cached?.cachedAt ?: 0L
        return when (val type = segment.refreshTriggerType) {
            RefreshTriggerType.WhenResumed -> {
                cachedAt < resumedAt
            }
            is RefreshTriggerType.Interval -> {
                cachedAt + type.milliseconds < now
            }
            else -> false
        }
    }

    private fun loadAndCacheSegmentsItems(segmentsToUpdate: List<Segment>): Single<Unit> {
        if (segmentsToUpdate.isEmpty())
            return Single.just(Unit)
        // Zip waits for every request; if any one fails, the whole batch errors and none of its
        // results reach the cache.
        return Single.zip(
                segmentsToUpdate.map { segment ->
                    getSegmentItems(segment.id).map {
                        segment.id to CachedItems(it.items)
                    }
                }
        ) {
            @Suppress("UNCHECKED_CAST")
            val newItems = it.filterIsInstance<Pair<String, CachedItems>>()
            segmentItemsCache.putAll(newItems)
        }.map { }
    }

    private fun loadSegmentsItemsIfNeeded(segments: ItemsListState<Segment>): Single<Unit> {
        // Only never-cached segments load here; stale ones are left to the periodic refresh.
        val uninitializedSegments = segments.items.filter { segmentItemsCache[it.id] == null }
        return loadAndCacheSegmentsItems(uninitializedSegments).map { }
    }

    // Periodically reloads outdated segments and emits once each reload has finished
    private fun observeSegmentsRefreshed(segments: ItemsListState<Segment>): Observable<Unit> {
        // Ticks at once and then every 30 seconds; switchMap cancels a reload still running when
        // the next tick arrives.
        return Observable.interval(0, segmentsItemsUpdateIntervalSec, TimeUnit.SECONDS)
                .switchMap {
                    val now = System.currentTimeMillis()
                    val segmentsToUpdate = segments.items.filter { segment ->
                        isSegmentCacheOutdated(segment, segmentItemsCache[segment.id], now)
                    }
                    if (segmentsToUpdate.isEmpty())
                        // Only the true emitted after a finished reload passes the filter below;
                        // the false values are discarded.
                        Observable.just(false)
                    else
                        loadAndCacheSegmentsItems(segmentsToUpdate).map { true }
                                .toObservable()
                                .startWith(false)
                }
                .filter { it }
                .map { }
    }

    override fun handleScrollNearToEnd() {
        observeSegmentsInteractor.handleScrollNearToEnd()
    }

    fun interact(): Observable<ItemsListState<SegmentWithItems<*>>> {
        resumedAt = System.currentTimeMillis()
        // Each new page state cancels the previous state's loading and refresh ticker, and
        // startWith(Unit) emits the state once its initial items are loaded.
        return observeSegmentsInteractor.interact()
                .switchMap { segments ->
                    loadSegmentsItemsIfNeeded(segments).toObservable()
                            .map { segments }
                }
                .switchMap { segments ->
                    observeSegmentsRefreshed(segments)
                            .startWith(Unit)
                            .map { segments }
                }
                .map { segments ->
                    fillSegments(segments)
                }
                .switchMap { segments ->
                    itemsRefresher.refreshItems(segments.items)
                            .map { refreshed ->
                                segments.copy(items = refreshed)
                            }
                }
    }

    companion object {
        private const val segmentsItemsUpdateIntervalSec = 30L
    }
}
