/*
 * Shows a favorites page by loading the first segment of the page's segments, reloading it when
 * the profile changes, and merging each server result with local edits into a FavoritesState for
 * the view. Local edits are the selection, a reordered or trimmed list and a pending-update flag;
 * every assignment to localChanges is pushed into a BehaviorSubject. While the view is attached,
 * both server emissions and local-change emissions call combineToRenderState. Reorder and removal
 * requests go to FavoritesRepository, and a successful request triggers a reload; the next server
 * emission then clears the local edits. Users who are not authorized only see the Empty state.
 */
package com.talnemex.tv5.mts.mvp.presenter

import com.talnemex.mvp.MvpPresenter
import com.talnemex.mvp.tasks.toTask
import com.talnemex.tv5.cattani.auth.UserAuthProvider
import com.talnemex.tv5.cattani.mvp.interactors.ReloadWhenProfileChangedInteractor
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.contract.Favorites
import com.talnemex.tv5.mts.mvp.interactor.FavoritesRepository
import com.talnemex.tv5.mts.mvp.interactor.GetSegmentsInteractor
import com.talnemex.tv5.mts.mvp.interactor.SegmentItemsWithFiltersInteractor
import com.talnemex.tv5.mts.mvp.state.FavoritesState
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.mvp.state.SegmentState
import com.talnemex.tv5.mts.utils.NavigationHelper
import com.talnemex.utils.Log
import kotlin.properties.Delegates
import rx.subjects.BehaviorSubject

class FavoritesPresenter(private val pageId: String) : MvpPresenter<Favorites.View>(), Favorites.Presenter {

    companion object {
        private const val CHANGE_ORDER_KEY = "change_order"
        private const val REMOVE_ITEMS_KEY = "remove_items"

        data class LocalChanges(
                val selectedItemIds: List<String> = emptyList(),
                val localList: List<SegmentItem> = emptyList(),
                val isUpdatingInProcess: Boolean = false
        )
    }

    /**
     * The observer runs only on assignment after construction, so localChangesSubject is already
     * created when it first emits.
     */
    private var localChanges: LocalChanges by Delegates.observable(LocalChanges()) { _, _, newValue ->
        localChangesSubject.onNext(newValue)
    }
    /**
     * Being a BehaviorSubject, it replays the current LocalChanges to each new subscriber,
     * including one made on reattach.
     */
    private val localChangesSubject = BehaviorSubject.create(localChanges)

    private var getSegmentItems: SegmentItemsWithFiltersInteractor? = null

    /**
     * Each reload builds a fresh SegmentItemsWithFiltersInteractor and stores it in
     * getSegmentItems, so scrolling, filters and reloads always reach the current one.
     */
    private val getSegmentItemsForCurrentProfile = ReloadWhenProfileChangedInteractor(
            { SegmentItemsWithFiltersInteractor { GetSegmentsInteractor.interact(pageId).map { it.items.first() } }.also { getSegmentItems = it } },
            SegmentItemsWithFiltersInteractor::interact
    )

    /**
     * This is the latest unmodified server result, and it is kept across view detach so a reattach
     * can render again without waiting.
     */
    private var lastServerState: SegmentState.Showing? = null
    /**
     * This is the last rendered state, and it is the list that move and remove operate on.
     */
    private var lastState: FavoritesState = FavoritesState.Loading

    override fun handleScrollNearToEnd() {
        getSegmentItems?.handleScrollNearToEnd()
    }

    override fun onViewAttached() {
        super.onViewAttached()

        if (UserAuthProvider.getInstance().isAuthorized) {
            runWhileViewAttached(
                    getSegmentItemsForCurrentProfile.interact().toTask(
                            onNext = {
                                lastServerState = it
                                // Fresh server data arrived after a backend update, so local edits are dropped
                                if (localChanges.isUpdatingInProcess) {
                                    localChanges = LocalChanges()
                                } else {
                                    lastServerState?.let { combineToRenderState(it, localChanges) }
                                }
                            }
                    )
            )

            // On first attach lastServerState is still null, so the replayed value renders nothing
            // until server data arrives.
            runWhileViewAttached(
                    localChangesSubject.toTask(
                            onNext = { localChanges ->
                                lastServerState?.let { combineToRenderState(it, localChanges) }
                            }
                    )
            )
        } else {
            lastState = FavoritesState.Empty
        }
        // This renders Loading on first attach and the previous rendered state on reattach.
        view?.renderState(lastState)
    }

    override fun onItemClick(item: SegmentItem) {
        // Any non-empty selection means delete mode, so a tap then toggles selection instead of
        // navigating.
        if (isDeleteMode()) {
            toggleItem(item)
        } else {
            NavigationHelper.handleClick(item, "favorites_gallery" to true)
        }
    }

    override fun onLongPress(item: SegmentItem) {
        toggleItem(item)
    }

    private fun toggleItem(segmentItem: SegmentItem) {
        val selectedIds = localChanges.selectedItemIds
        // If [a, b] is selected, tapping b leaves [a] and tapping c gives [a, b, c].
        val list = if (selectedIds.contains(segmentItem.id)) {
            selectedIds.filter { it != segmentItem.id }
        } else {
            selectedIds + segmentItem.id
        }
        localChanges = localChanges.copy(selectedItemIds = list)
    }

    override fun moveItemAfterTarget(item: SegmentItem, target: SegmentItem) {
        Log.d(this) { "old=${item.id};${item.info.name} new=${target.id};${target.info.name}" }
        (lastState as? FavoritesState.Showing)?.listState?.items?.let { items ->
            val oldIndex = items.indexOfFirst { it.id == item.id }
            val newIndex = items.indexOfFirst { it.id == target.id }
            // Indices come from the rendered list. For [a, b, c], moving a after c gives oldIndex
            // 0 and newIndex 2, removeAt(0) leaves [b, c], and add(2, a) gives [b, c, a].
            localChanges = localChanges.copy(localList = items.toMutableList().apply { add(newIndex, removeAt(oldIndex)) })
        }
    }

    override fun onReorderingFinish() {
        // Selection is cleared and the list disabled before the request, and combineToRenderState
        // shows this immediately.
        localChanges = localChanges.copy(selectedItemIds = emptyList(), isUpdatingInProcess = true)
        lastServerState?.listState?.items?.let { items ->
            localChanges.localList.let { localList ->
                // Only items whose position differs from the server order are sent
                val moved = localList.filterIndexed { index, item -> item.id != items[index].id }

                changeOrderOnBackend(moved)
            }
        }
    }

    override fun onFilterValueSelect(value: FilterState) {
        applyNewFilterState(value)
    }

    override fun onFilterChoiceRequested() {
        lastServerState?.let {
            view?.showFilterChoiceDialog(it.filterState)
        }
    }

    override fun onFilterRemove(filterId: String) {
        (lastServerState?.filterState?.copyWithRemoveSelected(filterId))?.let {
            applyNewFilterState(it)
        }
    }

    override fun onFilterToggle(filterId: String, filterValue: Filter.FilterValue, checked: Boolean) {
        (lastServerState?.filterState?.copyWithToggleSelected(filterId, filterValue))?.let {
            applyNewFilterState(it)
        }
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed only to leave delete mode, and otherwise it is left to the caller.
        when {
            isDeleteMode() -> {
                disableDeleteMode()
                return true
            }
        }
        return false
    }

    private fun applyNewFilterState(filterState: FilterState) {
        getSegmentItems?.setFilters(filterState)
    }

    override fun removeItems() {
        val itemsToRemove = localChanges.selectedItemIds
        lastState.let { state ->
            val prevItems = ((state as? FavoritesState.Showing)?.listState?.items ?: emptyList<SegmentItem>()).filter { !itemsToRemove.contains(it.id) }
            localChanges = localChanges.copy(
                    selectedItemIds = emptyList(),
                    localList = prevItems,
                    isUpdatingInProcess = true
            )
            removeFavoritesOnBackend(itemsToRemove)
        }
    }

    private fun removeFavoritesOnBackend(items: List<String>) {
        // The request is tied to the presenter's lifetime rather than the view's. On success a
        // reload follows, and its emission clears local edits because isUpdatingInProcess is set;
        // on error the edits are dropped at once, restoring server order.
        runWhilePresenterAlive(FavoritesRepository.remove(items).toTask(
                onComplete = { getSegmentItems?.reloadItems() },
                onError = { localChanges = LocalChanges() },
                key = REMOVE_ITEMS_KEY
        ))
    }

    private fun changeOrderOnBackend(items: List<SegmentItem>) {
        runWhilePresenterAlive(FavoritesRepository.changeOrder(items.map { it.info.type to it.id }).toTask(
                onComplete = { getSegmentItems?.reloadItems() },
                onError = { localChanges = LocalChanges() },
                key = CHANGE_ORDER_KEY
        ))
    }

    private fun disableDeleteMode() {
        localChanges = localChanges.copy(selectedItemIds = emptyList())
    }

    private fun isDeleteMode(): Boolean {
        return localChanges.selectedItemIds.isNotEmpty()
    }

    private fun combineToRenderState(showing: SegmentState.Showing, localData: LocalChanges) {
        // Empty is chosen only when the list is empty and no filter is active, so an empty
        // filtered result still shows the filters.
        lastState = if (showing.listState.isEmpty() && !showing.filterState.isAnyActive) {
            FavoritesState.Empty
        } else {
            // A non-empty local list overrides server items; an empty one, such as after removing
            // everything, falls back to the server list.
            val newItems = if (localData.localList.isNotEmpty()) {
                localData.localList
            } else {
                showing.listState.items
            }

            FavoritesState.Showing(
                    segment = showing.segment,
                    filterState = showing.filterState,
                    listState = showing.listState.copy(newItems),
                    selectedItemsIds = localData.selectedItemIds,
                    isListDisabled = localData.isUpdatingInProcess
            )
        }
        view?.renderState(lastState)
    }
}
