/*
 * Connects a grid RecyclerView, a loading spinner, an optional EPG button and a filter dialog to a
 * segment page presenter. The init block forwards end-of-list scrolling and EPG clicks to the
 * presenter. renderState creates the adapter on the first Showing state and sets the grid columns
 * from that segment's kind. Each Showing state then pushes one flat list of filter rows, content
 * items and an optional loading row. Filter choice runs through a dialog fragment looked up by a
 * fixed tag, and the dialog's dismiss callback hands its state back to the presenter.
 */
package com.talnemex.tv5.mts.mvp.view

import android.app.Activity
import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapter
import com.talnemex.kotlin.extensions.recyclerview.addOnEndReachedListener
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.mvp.MvpView
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelectionQuick
import com.talnemex.tv5.mts.items.HorizontalBannersSegment
import com.talnemex.tv5.mts.items.LoadingItem
import com.talnemex.tv5.mts.items.PreviewSegment
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithDetails
import com.talnemex.tv5.mts.mvp.contract.SegmentPage
import com.talnemex.tv5.mts.mvp.fragment.SegmentDetailsFilterDialogFragment
import com.talnemex.tv5.mts.mvp.state.SegmentState
import com.talnemex.tv5.mts.utils.SegmentAdapterUtils
import com.talnemex.utils.Log

class SegmentView(
        private val recyclerView: RecyclerView,
        private val loadingIndicator: ProgressBar,
        private val epgButton: View?,
        private val activity: Activity,
        private val fragmentManager: FragmentManager
) : MvpView<SegmentPage.Presenter>(), SegmentPage.View {

    /**
     * One listener shared by every item; the safe call drops clicks while no presenter is
     * attached.
     */
    private val onItemClickListener: (SegmentItem) -> Unit = { item ->
        presenter?.onItemClick(item)
    }

    private var adapter: DiffAdapter? = null
    /**
     * Three is only the starting column count, replaced from resources when the adapter is
     * created.
     */
    private val layoutManager = GridLayoutManager(recyclerView.context, 3)

    init {
        recyclerView.disableDefaultChangeAnimation()
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnEndReachedListener { presenter?.handleScrollNearToEnd() }
        epgButton?.setOnClickListener { presenter?.onEpgButtonClicked() }
    }

    /**
     * Called only while adapter is null, so the column count follows the first shown segment only.
     */
    private fun createAdapter(segment: Segment): DiffAdapter {
        updateSpanCount(segment)
        return SegmentAdapterUtils.createSegmentWithFiltersAdapter(
                segment,
                onItemClickListener,
                { filterId: String, filterValue: Filter.FilterValue, selected: Boolean ->
                    presenter?.onFilterToggle(filterId, filterValue, selected)
                },
                { filterId: String -> presenter?.onFilterRemove(filterId) },
                { presenter?.onFilterChoiceRequested() }
        )
    }

    private fun findDialogFragment(): SegmentDetailsFilterDialogFragment? {
        return fragmentManager.findFragmentByTag("SegmentDetailsFilterDialogFragment") as? SegmentDetailsFilterDialogFragment
    }

    /**
     * A PreviewSegment takes the default count, a HorizontalBannersSegment the banner count, and
     * any other segment the poster count.
     */
    private fun updateSpanCount(segment: Segment) {
        layoutManager.spanCount = recyclerView.context.resources.getInteger(
                when (segment) {
                    is PreviewSegment -> R.integer.default_grid_column_count
                    is HorizontalBannersSegment -> R.integer.banners_grid_column_count
                    else -> R.integer.posters_grid_column_count
                }
        )
    }

    override fun onPresenterAttached() {
        super.onPresenterAttached()
        // A dialog already held by the fragment manager gets a new dismiss callback bound to this
        // view, and a null dialog state is not reported.
        findDialogFragment()?.let { fragment ->
            fragment.dismissCallback = {
                fragment.state?.let {
                    presenter?.onFilterValueSelect(it)
                }
            }
        }
    }

    override fun renderState(state: SegmentState) {
        when (state) {
            is SegmentState.Loading -> {
                updateTitle(state.title)
                loadingIndicator.visible = true
            }
            is SegmentState.Showing -> {
                // The full-screen spinner shows only while loading with no items. With 20 items
                // still loading, it hides, isProgressVisible becomes true and a LoadingItem row is
                // added after the items.
                loadingIndicator.visible = state.listState.isLoading && state.listState.items.isEmpty()
                val isProgressVisible = state.listState.isLoading && !loadingIndicator.visible

                val items = state.listState.items
                if (adapter == null) {
                    adapter = createAdapter(state.segment)
                }

                // The menu is also invalidated when the last non-quick filter goes away, because
                // the previous flag is checked too.
                val hadNotQuickFilters = hasNotQuickFilters
                hasNotQuickFilters = state.filterState.selection.find { !it.filter.isQuick } != null
                if (hasNotQuickFilters || hadNotQuickFilters) {
                    activity.invalidateOptionsMenu()
                }

                val quickFilterSelection = state.filterState.findQuickFilter()?.let {
                    FilterSelectionQuick(it)
                }

                val notQuickSelectedFilters = state.filterState.selection.filter { it.selectedValues.isNotEmpty() && !it.filter.isQuick }

                // Rows go in a fixed order: the quick filter, the non-quick filters that have
                // values, the content items, then the loading row; listOfNotNull drops the absent
                // ones.
                adapter?.showItems(
                        listOfNotNull(
                                quickFilterSelection,
                                *notQuickSelectedFilters.toTypedArray(),
                                *items.toTypedArray(),
                                if (isProgressVisible) LoadingItem() else null
                        )
                )
                // The adapter is attached after its first showItems and reassigned only when it
                // differs, so the list is not reset on each state.
                if (recyclerView.adapter != adapter)
                    recyclerView.adapter = adapter
                (state.segment as? SegmentWithDetails)?.name?.let { updateTitle(it) }
            }
        }
    }

    /**
     * Uses the same tag as findDialogFragment, so only one filter dialog is shown at a time.
     */
    override fun showFilterChoiceDialog(state: SegmentState) {
        val dialogFragment = findDialogFragment()
        if (dialogFragment == null) {
            val dialog = SegmentDetailsFilterDialogFragment().apply {
                arguments = bundleOf("filters" to state.filterState)
                // Inside apply, this.state is the dialog's own state, read when it is dismissed.
                dismissCallback = { presenter?.onFilterValueSelect(this.state) }
            }
            dialog.show(fragmentManager, "SegmentDetailsFilterDialogFragment")
        } else {
            Log.d(this, "Dialog fragment already exists")
        }
    }

    private fun updateTitle(title: String?) {
        // A null or empty title replaces the current one only when the application allows empty
        // page titles; otherwise the old title stays.
        if (!title.isNullOrEmpty() || TvApplication.getInstance().useEmptyPageTitles()) {
            activity.title = title
        }
    }

    /**
     * True when the last Showing state had any non-quick filter in its selection, whether or not
     * it has values.
     */
    var hasNotQuickFilters = false
}
