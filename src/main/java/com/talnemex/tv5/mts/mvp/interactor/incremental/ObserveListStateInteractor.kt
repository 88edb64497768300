/*
 * Drives paged loading with RxJava: a subject of page params feeds switchMap, each fetched page is
 * appended to loadedChunk, and every emitted state is kept in lastState. Scroll calls and
 * auto-filling both push the current next params into the subject, where stale or repeated params
 * are dropped.
 */
package com.talnemex.tv5.mts.mvp.interactor.incremental

import com.talnemex.tv5.mts.items.PaginationParams
import rx.Observable
import rx.Single
import rx.subjects.PublishSubject

/**
 * Loads items pagination chunks starting from the [firstChunkParams] params.
 * Keeps loading chunks while there is a next chunk and fewer items are loaded than
 * the startItemsCountToEmit provided in the [interact] method.
 * Also loads the next chunk when the [handleScrollNearToEnd] method is called.
 */
class ObserveListStateInteractor<TItem>(
    internal val loadItemsInteractor: (PaginationParams) -> Single<ItemsChunk<TItem>>,
    private val firstChunkParams: PaginationParams
) : CanHandleScrollNearToEnd {

    internal val loadNextSubject = PublishSubject.create<PaginationParams>()

    internal var loadedChunk = ItemsChunk<TItem>(listOf(), firstChunkParams)

    internal var lastState: ItemsListState<TItem> = ItemsListState.loading()

    /**
     * Accepts only the params the latest chunk points to, so a request for an already-loaded page
     * is ignored.
     */
    private fun isNextChunkParams(params: PaginationParams): Boolean {
        return params == loadedChunk.nextChunkParams
    }

    private fun observeParamsToLoad(): Observable<PaginationParams> {
        return loadNextSubject
            .onBackpressureLatest()
            .startWith(firstChunkParams)
            .filter { isNextChunkParams(it) }
            .distinctUntilChanged()
    }

    override fun handleScrollNearToEnd() {
        // Does nothing after the last page, when nextChunkParams is null.
        loadedChunk.nextChunkParams?.also { loadNextSubject.onNext(it) }
    }

    /**
     * A repeat call replays lastState and loads firstChunkParams only if loadedChunk still points
     * to them.
     */
    fun interact(startItemsCountToEmit: Int = 0): Observable<ItemsListState<TItem>> {
        return observeParamsToLoad()
            .switchMap { paramsToLoad ->
                loadItemsInteractor(paramsToLoad)
                    .toObservable()
                    .map {
                        // combine keeps the new page's next params, and these decide whether more
                        // pages follow.
                        loadedChunk = ItemsChunk.combine(loadedChunk, it)

                        // Example: with startItemsCountToEmit 20 and 8 items loaded plus a next
                        // page, another page is requested at once.
                        if (loadedChunk.hasNextChunkAndLessLoadedItems(startItemsCountToEmit)) {
                            loadedChunk.nextChunkParams?.also { loadNextSubject.onNext(it) }
                        }
                        // While auto-filling, states are dropped by the outer filter until 20
                        // items load or the last page arrives.
                        ItemsListState(loadedChunk.items, false)
                    }
                    .startWith(lastState.copy(isLoading = true))
            }
            .startWith(lastState)
            .filter { !loadedChunk.hasNextChunkAndLessLoadedItems(startItemsCountToEmit) }
            .doOnNext { lastState = it }
    }
}
