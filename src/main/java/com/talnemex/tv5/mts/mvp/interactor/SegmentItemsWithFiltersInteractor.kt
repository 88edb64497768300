/*
 * Loads a segment and then its metadata through RxSingleCache, and turns filter updates and reload
 * requests into a stream of SegmentState.Showing values with paged, refreshed item lists. Filter
 * updates are matched against the metadata's filter list and deduplicated. Each distinct filter
 * state switches to a new item stream, and reload requests inside that stream rebuild the paging
 * loader. The current loader lives in mutable fields keyed by segment id and filters, and scroll
 * events go to the loader created last. lastListState carries the loaded item count across
 * reloads.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.mts.items.FilterSelection
import com.talnemex.tv5.mts.items.PaginationParams
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentMetadata
import com.talnemex.tv5.mts.mvp.interactor.incremental.CanHandleScrollNearToEnd
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState
import com.talnemex.tv5.mts.mvp.interactor.incremental.ObserveListStateInteractor
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.mvp.state.SegmentState
import com.talnemex.tv5.mts.utils.RxSingleCache
import com.talnemex.tv5.mts.utils.SegmentItemsRefresher
import rx.Observable
import rx.Single
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

class SegmentItemsWithFiltersInteractor(
        private val loadSegment: () -> Single<Segment>
) : CanHandleScrollNearToEnd {

    private val itemsRefresher = SegmentItemsRefresher()

    private var lastSegmentId: String? = null
    private var lastFilters: FilterState? = null

    private var lastSegmentItemsInteractor: ObserveListStateInteractor<SegmentItem>? = null

    private val onReloadRequired = PublishSubject.create<Unit>()
    /**
     * Seeded with an empty FilterState so interact emits before setFilters is ever called; each
     * subscriber gets the latest filters.
     */
    private val onFiltersChanged = BehaviorSubject.create<FilterState>(FilterState())

    private var lastListState: ItemsListState<out SegmentItem>? = null

    /**
     * Metadata is requested with the id of the segment just loaded, so both calls run in sequence
     * rather than in parallel.
     */
    private val segmentWithMetaCache = RxSingleCache {
        loadSegment().flatMap { segment ->
            loadMetadata(segment.id).map { SegmentWithMeta(segment, it) }
        }
    }

    fun reloadItems() {
        onReloadRequired.onNext(Unit)
    }

    fun setFilters(filters: FilterState) {
        onFiltersChanged.onNext(filters)
    }

    fun interact(): Observable<SegmentState.Showing> = segmentWithMetaCache.get()
            .flatMapObservable { (segment, meta) ->
                onFiltersChanged
                        .map { filters ->
                            createFilterState(meta, filters)
                        }
                        .distinctUntilChanged()
                        .switchMap { filterState ->
                            lastListState = null
                            // lastListState was cleared just above, so a new filter starts paging
                            // from zero items instead of reusing the previous filter's count.
                            observeSegmentItems(segment, filterState)
                                    .map {
                                        SegmentState.Showing(segment, filterState, it)
                                    }
                        }
            }

    /**
     * Builds one selection per metadata filter, in metadata order, keeping only the selected
     * values whose id matches. For example, metadata filters A and B with a selection of {B:[x],
     * C:[y]} give A:[] and B:[x]. C is dropped.
     */
    private fun createFilterState(meta: SegmentMetadata, filters: FilterState) =
            FilterState(meta.filters.map { filter ->
                FilterSelection(
                        filter = filter,
                        selectedValues = filters.selection.firstOrNull { it.id == filter.id }?.selectedValues ?: emptyList()
                )
            })

    /**
     * startWith(false) triggers the first load, which may reuse a cached loader. Each reload emits
     * true and forces a new one. switchMap drops the previous loader's stream.
     */
    private fun observeSegmentItems(segment: Segment, filterState: FilterState) = onReloadRequired
            .map { true }
            .startWith(false)
            .switchMap { forceReload ->
                getOrCreateItemsLoader(segment, filterState, forceReload).let { loader ->
                    // keep the amount of items that was already loaded before a reload
                    loader.interact(lastListState?.items?.size ?: 0)
                            .switchMap { state ->
                                lastListState = state
                                // The state is stored before the refresher maps its items, so a
                                // reload requests the loader's own item count.
                                itemsRefresher.refreshItems(state.items)
                                        .map { state.copy(items = it) }
                            }
                }
            }

    private fun getOrCreateItemsLoader(segment: Segment, filter: FilterState, reload: Boolean): ObserveListStateInteractor<SegmentItem> {
        val lastSegmentInteractor = lastSegmentItemsInteractor
        // A loader is reused only if it was built for the same segment id and filters and no
        // reload is forced. Otherwise the new loader replaces the stored one, which also redirects
        // handleScrollNearToEnd to it.
        return if (lastSegmentInteractor != null && lastSegmentId == segment.id && lastFilters == filter && !reload) {
            lastSegmentInteractor
        } else {
            val interactor = createSegmentItemsLoader(segment.id, filter)
            lastSegmentId = segment.id
            lastFilters = filter
            lastSegmentItemsInteractor = interactor
            interactor
        }
    }

    private fun createSegmentItemsLoader(segmentId: String, filter: FilterState): ObserveListStateInteractor<SegmentItem> {
        // Each page request pairs the loader's limit and offset with a fixed segment id and filter
        // state. PaginationParams() supplies the starting parameters.
        return ObserveListStateInteractor({ params ->
            GetSegmentItemsInteractor.interact(segmentId, params.limit, params.offset, filter)
        }, PaginationParams())
    }

    private fun loadMetadata(segmentId: String): Single<SegmentMetadata> = GetSegmentMetadataInteractor.interact(segmentId)

    /**
     * Does nothing until interact's stream has created a loader.
     */
    override fun handleScrollNearToEnd() {
        lastSegmentItemsInteractor?.handleScrollNearToEnd()
    }

    private data class SegmentWithMeta(
            val segment: Segment,
            val meta: SegmentMetadata
    )
}
