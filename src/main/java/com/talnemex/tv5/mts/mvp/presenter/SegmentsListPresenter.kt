/*
 * Presents a page's list of segments, each with its items, loaded incrementally and reloaded when
 * the profile changes. The wrapper's factory stores each new ObserveSegmentsListInteractor in a
 * field, so scroll paging goes to the latest one. List states it emits are cached in lastState and
 * rendered.
 */
package com.talnemex.tv5.mts.mvp.presenter

import com.talnemex.mvp.MvpPresenter
import com.talnemex.mvp.tasks.toTask
import com.talnemex.tv5.cattani.mvp.interactors.ReloadWhenProfileChangedInteractor
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.mvp.contract.SegmentsList
import com.talnemex.tv5.mts.mvp.interactor.GetSegmentItemsInteractor
import com.talnemex.tv5.mts.mvp.interactor.GetSegmentsInteractor
import com.talnemex.tv5.mts.mvp.interactor.ObserveSegmentsListInteractor
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState
import com.talnemex.tv5.mts.utils.NavigationHelper

class SegmentsListPresenter(private val pageId: String) : MvpPresenter<SegmentsList.View>(), SegmentsList.Presenter {

    private var lastState: ItemsListState<SegmentWithItems<*>> = ItemsListState.loading()

    /**
     * Initialized eagerly so handleScrollNearToEnd always has a target; the wrapper's factory
     * replaces it whenever it creates its own.
     */
    private var observeSegmentListInteractor: ObserveSegmentsListInteractor = createObserverSegmentListInteractor()
    private val getSegments: ReloadWhenProfileChangedInteractor<ItemsListState<SegmentWithItems<*>>, ObserveSegmentsListInteractor> = ReloadWhenProfileChangedInteractor(
            { createObserverSegmentListInteractor().also { observeSegmentListInteractor = it } },
            { it.interact() })

    /**
     * Segments are paged with the requested limit and offset, while each segment's items are
     * fetched as the first 20 from offset 0.
     */
    private fun createObserverSegmentListInteractor() = ObserveSegmentsListInteractor(
            getSegments = { params -> GetSegmentsInteractor.interact(pageId, params.limit, params.offset) },
            getSegmentItems = { segmentId -> GetSegmentItemsInteractor.interact(segmentId, 20, 0, null) }
    )

    override fun handleItemClick(item: SegmentItem) {
        NavigationHelper.handleClick(item)
    }

    override fun handleScrollNearToEnd() {
        observeSegmentListInteractor.handleScrollNearToEnd()
    }

    override fun onViewAttached() {
        super.onViewAttached()
        view?.renderState(state = lastState)
        runWhileViewAttached(getSegments
                .interact()
                .toTask(
                        onNext = {
                            lastState = it
                            view?.renderState(state = lastState)
                        }
                ))
    }
}
