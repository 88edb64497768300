/*
 * Shows one segment's items with filters, reloading them when the profile changes. The segment is
 * fetched either as the first segment of a page or directly by id. A profile-aware wrapper builds
 * a fresh items-with-filters interactor, and every state it emits is cached in lastState and
 * rendered. Filter actions derive a new FilterState from lastState and push it into the current
 * interactor.
 */
package com.talnemex.tv5.mts.mvp.presenter

import android.content.Intent
import com.talnemex.mvp.MvpPresenter
import com.talnemex.mvp.tasks.toTask
import com.talnemex.tv5.cattani.mvp.interactors.ReloadWhenProfileChangedInteractor
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.contract.SegmentPage
import com.talnemex.tv5.mts.mvp.interactor.GetSegmentInteractor
import com.talnemex.tv5.mts.mvp.interactor.GetSegmentsInteractor
import com.talnemex.tv5.mts.mvp.interactor.SegmentItemsWithFiltersInteractor
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.mvp.state.SegmentState
import com.talnemex.tv5.mts.utils.NavigationHelper
import com.talnemex.utils.TvLocalBroadcastManager
import rx.Single

class SegmentPresenter(
        private val pageId: String = "",
        private val segmentId: String = "",
        private val title: String)
    : MvpPresenter<SegmentPage.View>(), SegmentPage.Presenter {

    /**
     * Set whenever the factory below runs; until then it is null, and filter and scroll calls do
     * nothing.
     */
    private var getSegmentItems: SegmentItemsWithFiltersInteractor? = null
    private var lastState: SegmentState = SegmentState.Loading(title, FilterState())
    private val getSegmentItemsForCurrentProfile = ReloadWhenProfileChangedInteractor(
            createInteractor = {
                SegmentItemsWithFiltersInteractor(::getSegment)
                        .also { getSegmentItems = it }
            },
            interact = SegmentItemsWithFiltersInteractor::interact
    )

    private fun applyNewFilterState(filterState: FilterState) {
        getSegmentItems?.setFilters(filterState)
    }

    /**
     * A non-blank pageId takes precedence: the page's segment list is loaded and its first item
     * used, which fails the Single if the list is empty; otherwise segmentId is used.
     */
    internal fun getSegment(): Single<Segment> = if (pageId.isNotBlank()) {
        GetSegmentsInteractor
                .interact(pageId)
                .map { it.items.first() }
    } else GetSegmentInteractor.interact(segmentId)

    private fun loadSegmentDataAndItems() {
        runWhileViewAttached(getSegmentItemsForCurrentProfile.interact().toTask(
                onNext = {
                    lastState = it
                    view?.renderState(lastState)
                }
        ))
    }

    /**
     * Before the first interactor is created, scrolling near the end is a no-op that returns Unit.
     */
    override fun handleScrollNearToEnd() = getSegmentItems?.handleScrollNearToEnd() ?: Unit

    override fun onEpgButtonClicked() {
        val intent = Intent()
        intent.action = "action_epg"
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent)
    }

    override fun onFilterChoiceRequested() {
        view?.showFilterChoiceDialog(lastState)
    }

    override fun onFilterRemove(filterId: String) {
        applyNewFilterState(lastState.filterState.copyWithRemoveSelected(filterId))
    }

    override fun onFilterToggle(filterId: String, filterValue: Filter.FilterValue, checked: Boolean) {
        applyNewFilterState(
                filterState = lastState.filterState.copyWithToggleSelected(filterId, filterValue)
        )
    }

    override fun onFilterValueSelect(value: FilterState) = applyNewFilterState(
            filterState = value
    )

    override fun onItemClick(item: SegmentItem) = NavigationHelper.handleClick(item)

    /**
     * Renders the cached state first so a reattached view shows the last result at once, then
     * subscribes for updates that last only while the view is attached.
     */
    override fun onViewAttached() {
        super.onViewAttached()
        view?.renderState(lastState)
        loadSegmentDataAndItems()
    }
}
