/*
 * Drives the favorites screen for its presenter. The screen is a grid RecyclerView fed by a
 * DiffAdapter, plus loading and empty views, an options menu and a filter dialog. renderState maps
 * each FavoritesState to view visibility and rebuilds the adapter list. It also caches three flags
 * (filter active, non-quick filters present, delete mode) that the menu, the toolbar title and the
 * drag callback read later. A GestureDetector turns taps and long presses into presenter calls,
 * and an ItemTouchHelper turns drags into reorder calls. Both resolve the touched row to a
 * SegmentItem first. The adapter is built lazily on the first Showing state, and that build also
 * fixes the grid's span count.
 */
package com.talnemex.tv5.mts.mvp.view

import android.view.GestureDetector
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.talnemex.difflist.DiffAdapter
import com.talnemex.kotlin.extensions.recyclerview.addOnEndReachedListener
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.mvp.MvpView
import com.talnemex.tv5.activity.base.BaseSupportActivity
import com.talnemex.tv5.mts.holders.RendererViewHolder
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelectionQuick
import com.talnemex.tv5.mts.items.HorizontalBannersSegment
import com.talnemex.tv5.mts.items.LoadingItem
import com.talnemex.tv5.mts.items.PreviewSegment
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SelectableItemWrapper
import com.talnemex.tv5.mts.mvp.contract.Favorites
import com.talnemex.tv5.mts.mvp.fragment.SegmentDetailsFilterDialogFragment
import com.talnemex.tv5.mts.mvp.state.FavoritesState
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.utils.SegmentAdapterUtils
import com.talnemex.utils.Log

import java.util.Locale

import com.torbedor.tv.mts.R

class FavoritesView(
    private val recyclerView: RecyclerView,
    private val blockingLoadingIndicator: View,
    private val loadingIndicator: ProgressBar,
    private val empty: View,
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MvpView<Favorites.Presenter>(),
    Favorites.View {

    /**
     * Assigned at the end of init, after the touch listener that uses it is registered; that
     * listener only runs on touch events, which arrive after construction.
     */
    private lateinit var gestureDetector: GestureDetectorCompat

    /**
     * Starts with 3 columns; updateSpanCount replaces this when the adapter is first created.
     */
    private val layoutManager = GridLayoutManager(recyclerView.context, DEFAULT_SPAN_COUNT)

    /**
     * Stays null until the first Showing state arrives, so the list stays empty until then.
     */
    private var adapter: DiffAdapter? = null

    /**
     * True while any filter is active; getMovementFlags reads it to block drag reordering.
     */
    private var isAnyFilterSelected = false
    /**
     * Decides whether onCreateOptionsMenu inflates the filter menu.
     */
    private var hasNotQuickFilters = false
    /**
     * Mirrors whether any item is selected; read by the menu, the title and the drag callback.
     */
    private var isDeleteMode = false

    init {
        recyclerView.also {
            it.disableDefaultChangeAnimation()
            it.layoutManager = layoutManager
            it.setHasFixedSize(true)
            // Asks the presenter for more data when the list is scrolled near its end.
            it.addOnEndReachedListener {
                presenter?.handleScrollNearToEnd()
            }
            it.addOnItemTouchListener(
                object : RecyclerView.SimpleOnItemTouchListener() {
                    override fun onInterceptTouchEvent(
                        rv: RecyclerView,
                        e: MotionEvent
                    ): Boolean {
                        // The detector sees every event, but returning false leaves the event to
                        // the RecyclerView and ItemTouchHelper, so taps and long presses are
                        // detected alongside dragging.
                        gestureDetector.onTouchEvent(e)
                        return false
                    }
                }
            )
            // Enables drag-to-reorder; which rows may move is decided in ItemTouchHelperCallback.
            ItemTouchHelper(ItemTouchHelperCallback()).attachToRecyclerView(it)
        }
        gestureDetector = GestureDetectorCompat(activity, GestureListener())
    }

    /**
     * Uses the flags from the last Showing state; renderState calls invalidateOptionsMenu when
     * they change so this runs again. In delete mode every item except action_text is hidden;
     * otherwise only action_text is hidden.
     */
    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (hasNotQuickFilters) {
            inflater.inflate(R.menu.menu_filter, menu)
        }
        inflater.inflate(R.menu.delete_mode, menu)
        // The remove label is upper-cased in the device's default locale.
        menu.findItem(R.id.action_text).title = resources.getString(R.string.remove)
            .toUpperCase(Locale.getDefault())

        if (isDeleteMode) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.itemId != R.id.action_text) {
                    item.isVisible = false
                } else {
                    item.isVisible = true
                }
            }
        } else {
            menu.findItem(R.id.action_text).isVisible = false
        }
    }

    /**
     * Returns true for the two handled items: action_text removes the selected items and
     * menu_filter asks for the filter dialog. Other items return false for the host to handle.
     */
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_text -> {
                presenter?.removeItems()
                return true
            }
            R.id.menu_filter -> {
                presenter?.onFilterChoiceRequested()
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * A filter dialog already held by the FragmentManager gets its dismiss callback pointed at
     * this view, so its result reaches the presenter.
     */
    override fun onPresenterAttached() {
        super.onPresenterAttached()
        updateDismissCallbackForFilterDialog()
    }

    override fun renderState(state: FavoritesState) {
        when (state) {
            is FavoritesState.Loading -> {
                loadingIndicator.visible = true
                recyclerView.visible = false
                empty.visible = false
            }
            is FavoritesState.Empty -> {
                loadingIndicator.visible = false
                recyclerView.visible = false
                empty.visible = true
            }
            is FavoritesState.Showing -> {
                // Resets alpha to 0 and fades in over 1000 ms on each disabled Showing render, so
                // repeated renders restart the fade.
                if (state.isListDisabled) {
                    blockingLoadingIndicator.apply {
                        alpha = 0f
                        animate()
                            .alpha(1f)
                            .setDuration(1000)
                    }
                }
                blockingLoadingIndicator.visible = state.isListDisabled

                // The top spinner shows only for a load from the start, and never while the
                // blocking indicator covers the list.
                loadingIndicator.visible =
                    state.listState.isStartLoading() && !state.isListDisabled

                recyclerView.visible = true
                empty.visible = false

                // Reads loadingIndicator.visible as set just above, so this must stay after that
                // line; the footer row and the top spinner are never shown together.
                val isLoadingMoreVisible =
                    state.listState.isLoading && !loadingIndicator.visible

                // item list
                val segmentItems: List<SegmentItem> = state.listState.items

                // Created once; the segment of the first Showing state fixes the span count and
                // the adapter callbacks.
                if (adapter == null) {
                    adapter = createAdapter(segment = state.segment)
                }

                // Compose a list
                val activeQuickFilter = state.filterState.findQuickFilter()
                // Null when no quick filter is active; listOfNotNull then drops it.
                val quickFilter = activeQuickFilter?.let { FilterSelectionQuick(activeQuickFilter) }

                val notQuickFilters = state.filterState.findNotQuickActiveFilters()

                // Row order is quick filter, other active filters, items, then the footer. For
                // example, no quick filter, 2 other filters, 5 items and paging give 8 rows.
                adapter?.showItems(
                    listOfNotNull(
                        quickFilter,
                        *notQuickFilters.toTypedArray(),
                        *convertSegmentItemToSelectable(segmentItems, state.selectedItemsIds).toTypedArray(),
                        isLoadingMoreVisible.takeIf { it == true }
                            ?.let { LoadingItem() }
                    )
                )

                // Set only when it differs, so later renders update the adapter in place and do
                // not reset the RecyclerView.
                if (recyclerView.adapter != adapter) {
                    recyclerView.adapter = adapter
                }

                val isShowDeleteUi = state.selectedItemsIds.isNotEmpty()
                val hasNotQuickFilters = state.filterState.selection.any { !it.filter.isQuick }

                // Compared against the old flags before they are overwritten below, so the menu is
                // rebuilt only when delete mode or filter availability changes.
                if (isDeleteMode != isShowDeleteUi ||
                    this.hasNotQuickFilters != hasNotQuickFilters
                ) {
                    activity.invalidateOptionsMenu()
                }

                isAnyFilterSelected = state.filterState.isAnyActive
                this.hasNotQuickFilters = hasNotQuickFilters
                isDeleteMode = isShowDeleteUi

                // Runs after isDeleteMode is updated, because updateTitle reads it.
                updateTitle(state)
            }
        }
    }

    /**
     * Looks up the tag first so only one dialog is shown; a repeated request is just logged. The
     * chosen filter state is forwarded to the presenter.
     */
    override fun showFilterChoiceDialog(filterState: FilterState) {
        if (findDialogFragment() == null) {
            val dialogFragment =
                SegmentDetailsFilterDialogFragment.newInstance(filterState) { updateFilterState ->
                    presenter?.onFilterValueSelect(updateFilterState)
                }
            dialogFragment.show(fragmentManager, "SegmentDetailsFilterDialogFragment")
        } else {
            Log.d(this, "Dialog fragment already exists")
        }
    }

    /**
     * Turns the selected ids into a set for lookup and wraps each item with its selected flag. An
     * item with id "b" and selection ["b"] gives a selected wrapper.
     */
    private fun convertSegmentItemToSelectable(
        segmentItems: List<SegmentItem>,
        selectedItemsIds: List<String>
    ): List<SelectableItemWrapper<*>> {
        val selectedSet = selectedItemsIds.toSet()
        return segmentItems.map { SelectableItemWrapper(it, selectedSet.contains(it.id)) }
    }

    /**
     * Sets the grid span count before building the adapter. Filter toggles, removals and dialog
     * requests from filter rows all go to the presenter.
     */
    private fun createAdapter(segment: Segment): DiffAdapter {
        updateSpanCount(segment)
        return SegmentAdapterUtils.createSelectableSegmentWithFiltersAdapter(
            segment = segment,
            onFilterToggle = { filterId: String, filterValue: Filter.FilterValue, isOn: Boolean ->
                presenter?.onFilterToggle(filterId, filterValue, isOn)
            },
            onFilterRemove = { filterId: String ->
                presenter?.onFilterRemove(filterId)
            },
            onFilterChoiceRequested = {
                presenter?.onFilterChoiceRequested()
            }
        )
    }

    /**
     * Column count comes from resources by segment type: PreviewSegment, HorizontalBannersSegment,
     * or posters for any other type.
     */
    private fun updateSpanCount(segment: Segment) {
        val context = recyclerView.context
        val spanCount: Int = when (segment) {
            is PreviewSegment -> context.resources.getInteger(R.integer.default_grid_column_count)
            is HorizontalBannersSegment -> context.resources.getInteger(R.integer.banners_grid_column_count)
            else -> context.resources.getInteger(R.integer.posters_grid_column_count)
        }

        layoutManager.spanCount = spanCount
    }

    private fun updateDismissCallbackForFilterDialog() {
        val dialogFragment = findDialogFragment()
        dialogFragment?.dismissCallback = {
            // Submit the dialog's current filter state when it is dismissed
            val selectedFilter = it
            presenter?.onFilterValueSelect(selectedFilter)
        }
    }

    /**
     * The tag must match the one used in showFilterChoiceDialog.
     */
    private fun findDialogFragment(): SegmentDetailsFilterDialogFragment? {
        return fragmentManager.findFragmentByTag("SegmentDetailsFilterDialogFragment") as? SegmentDetailsFilterDialogFragment
    }

    /**
     * The back button is enabled while a selection exists. In delete mode the title reads like
     * "SELECTED:3"; otherwise it shows the segment name.
     */
    private fun updateTitle(segmentDetailState: FavoritesState.Showing) {
        activity.supportActionBar?.also { actionBar ->
            (activity as? BaseSupportActivity)?.setToolbarBackButtonEnabled(segmentDetailState.selectedItemsIds.isNotEmpty())
            if (isDeleteMode) {
                actionBar.title = StringBuilder()
                    .append(
                        resources.getString(R.string.selected).toUpperCase(Locale.getDefault())
                    )
                    .append(":")
                    .append(segmentDetailState.selectedItemsIds.size)
                    .toString()
            } else {
                actionBar.title = segmentDetailState.segment.name
            }
        }
    }

    /**
     * Returns null for rows that are not wrapped segment items, such as filter or loading rows.
     * That keeps those rows out of dragging and item taps.
     */
    private fun getSegmentItemFromViewHolder(viewHolder: RecyclerView.ViewHolder): SegmentItem? =
        ((viewHolder as? RendererViewHolder<*>)?.item as? SelectableItemWrapper<*>)?.segmentItem as? SegmentItem

    companion object {
        private const val DEFAULT_SPAN_COUNT = 3
    }

    private inner class ItemTouchHelperCallback : ItemTouchHelper.Callback() {
        /**
         * Records whether onMove succeeded during the current drag, so the finish is reported only
         * once per drag that moved something.
         */
        private var itemIsMoved = false

        /**
         * Only drag directions are granted, and no swipe. Dragging is blocked while a filter is
         * active, in delete mode, or on non-item rows.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            makeFlag(
                ItemTouchHelper.ACTION_STATE_DRAG,
                if (isAnyFilterSelected || isDeleteMode || getSegmentItemFromViewHolder(viewHolder) == null) {
                    0
                } else {
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
                }
            )

        /**
         * Both rows must be segment items. Returning true tells ItemTouchHelper the move was
         * accepted after the presenter is told to place the item after the target.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            targetViewHolder: RecyclerView.ViewHolder
        ): Boolean {
            val from = getSegmentItemFromViewHolder(viewHolder)
            val to = getSegmentItemFromViewHolder(targetViewHolder)

            return if (from != null && to != null) {
                presenter?.moveItemAfterTarget(from, to)
                itemIsMoved = true
                true
            } else {
                false
            }
        }

        override fun onSwiped(recyclerView: RecyclerView.ViewHolder, direction: Int) {}

        /**
         * When the drag ends (state becomes idle) after at least one move, the presenter is told
         * once and the flag is cleared.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && itemIsMoved) {
                presenter?.onReorderingFinish()
                itemIsMoved = false
            }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        // Determine which item is represented with this event
        private fun getSegmentItemForEvent(event: MotionEvent?): SegmentItem? {
            // Hit-tests the event coordinates against the visible children; a null event or empty
            // spot gives null.
            val child = event?.let { recyclerView.findChildViewUnder(it.x, it.y) }
            return child
                ?.let(recyclerView::getChildViewHolder)
                ?.let { getSegmentItemFromViewHolder(it) }
        }

        /**
         * @see GestureDetector.SimpleOnGestureListener.onLongPress
         */
        override fun onLongPress(event: MotionEvent?) {
            // Long presses on non-item rows or empty space are ignored.
            getSegmentItemForEvent(event)?.let { presenter?.onLongPress(it) }
        }

        /**
         * @see GestureDetector.SimpleOnGestureListener.onSingleTapConfirmed
         */
        override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
            // Consumes the tap only when it lands on a segment item; otherwise the default
            // handling decides.
            return getSegmentItemForEvent(event)
                ?.let {
                    presenter?.onItemClick(it)
                    true
                }
                ?: super.onSingleTapConfirmed(event)
        }
    }
}
