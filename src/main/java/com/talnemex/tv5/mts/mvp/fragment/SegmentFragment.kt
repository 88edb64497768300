/*
 * A page fragment that shows one segment's list through an MVP pair: a SegmentPresenter bound to
 * the activity under a string key, and a SegmentView built over the list, progress bar and action
 * button. The view is attached in onCreateView and detached in onDestroyView. The filter menu item
 * is added only when the attached view reports hasNotQuickFilters, and choosing it asks the
 * presenter for a filter choice. Arguments pick the presenter's key and the layout.
 */
package com.talnemex.tv5.mts.mvp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.torbedor.tv.mts.R
import com.talnemex.mvp.MvpLifecycle
import com.talnemex.tv5.fragment.BasePageFragment
import com.talnemex.tv5.mts.mvp.core.bindMvp
import com.talnemex.tv5.mts.mvp.presenter.SegmentPresenter
import com.talnemex.tv5.mts.mvp.view.SegmentView

class SegmentFragment : BasePageFragment() {
    init {
        mUseActionbarOverlay = false
    }

    // Presenter is keyed by the page id when one is given, otherwise by the segment id
    private val mvpLifecycle: MvpLifecycle<SegmentPresenter, SegmentView> by lazy {
        // A missing argument becomes an empty string, so it falls to the segment branch just like
        // a blank id such as "  ".
        val pageId = arguments?.getString(ARG_PAGE_ID).orEmpty()
        if (pageId.isNotBlank()) {
            // The lazy block first runs when onCreateOptionsMenu or onCreateView touches it, so
            // activity must be attached by then or the !! throws.
            activity!!.bindMvp(pageId, true) {
                SegmentPresenter(
                    pageId = pageId,
                    title = arguments?.getString(ARG_TITLE).orEmpty()
                )
            }
        } else {
            // Instances without a page id bind under a key derived from their segment id.
            val segmentId = arguments?.getString(ARG_SEGMENT_ID).orEmpty()
            // For example, segment id "42" binds under "presenterKey42"; with no segment id every
            // such fragment uses the bare "presenterKey".
            activity!!.bindMvp(KEY_PRESENTER + segmentId, true) {
                SegmentPresenter(
                    segmentId = segmentId,
                    title = arguments?.getString(ARG_TITLE).orEmpty()
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The view is null until onCreateView has attached it, and then no filter item is added.
        val view = mvpLifecycle.view

        if (view?.hasNotQuickFilters == true) {
            activity?.let {
                it.menuInflater?.inflate(R.
                menu.menu_filter, menu)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(getLayout(), container, false)
        // A new SegmentView is built each time the view is created and handed to the lifecycle,
        // pairing with onViewDestroyed below.
        mvpLifecycle.onViewCreated(
            SegmentView(
                rootView.findViewById<RecyclerView>(R.id.list),
                rootView.findViewById<ProgressBar>(R.id.loadingIndicator),
                rootView.findViewById<FloatingActionButton>(R.id.action_button),
                activity!!,
                fragmentManager!!
            )
        )
        return rootView
    }

    override fun onDestroyView() {
        // The view is detached from the lifecycle before the base class tears down the view
        // hierarchy.
        mvpLifecycle.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.menu_filter) {
            // The item is reported as handled even when no presenter is available.
            mvpLifecycle.presenter?.onFilterChoiceRequested()
            true
        } else {
            // Other items return false without going through super.
            false
        }

    private fun getLayout() =
        if (arguments?.getBoolean(ARG_EPG_BUTTON_NEEDED, false) == true) {
            R.layout.single_segment_with_epg
        } else {
            R.layout.single_segment
        }

    companion object {
        private const val ARG_PAGE_ID = "pageId"
        private const val ARG_SEGMENT_ID = "segment_id"
        private const val ARG_TITLE = "title"
        private const val ARG_EPG_BUTTON_NEEDED = "epg_button_needed"
        private const val KEY_PRESENTER = "presenterKey"
    }
}
