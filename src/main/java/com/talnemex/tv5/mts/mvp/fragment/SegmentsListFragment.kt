/*
 * Shows a page's segment list by joining a SegmentsListPresenter to a SegmentsListView built from
 * the inflated layout. The MVP lifecycle object comes lazily from the activity, keyed by the
 * "pageId" argument. It receives the view in onCreateView and is told the view is gone in
 * onDestroyView, before the base class tears down.
 */
package com.talnemex.tv5.mts.mvp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.tv.mts.R
import com.talnemex.mvp.MvpLifecycle
import com.talnemex.tv5.fragment.BasePageFragment
import com.talnemex.tv5.mts.mvp.core.bindMvp
import com.talnemex.tv5.mts.mvp.presenter.SegmentsListPresenter
import com.talnemex.tv5.mts.mvp.view.SegmentsListView

class SegmentsListFragment : BasePageFragment() {

    init {
        mUseActionbarOverlay = false
    }

    private val lifecycle: MvpLifecycle<SegmentsListPresenter, SegmentsListView> by lazy {
        // This is evaluated on first use, in onCreateView, so an attached activity and a "pageId"
        // argument must exist by then. If either is missing, a NullPointerException is thrown.
        activity!!.bindMvp<SegmentsListPresenter, SegmentsListView>(arguments?.getString("pageId")!!) {
            SegmentsListPresenter(arguments?.getString("pageId")!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.segments_list, container, false).also {
            lifecycle.onViewCreated(SegmentsListView(
                    it.findViewById<RecyclerView>(R.id.list),
                    it.findViewById<ProgressBar>(R.id.loadingIndicator)))
        }
    }

    override fun onDestroyView() {
        // This detaches the view from the lifecycle before super runs, while the view still
        // exists.
        lifecycle.onViewDestroyed()
        super.onDestroyView()
    }
}
