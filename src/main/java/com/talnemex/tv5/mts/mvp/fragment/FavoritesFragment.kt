/*
 * Shows a favorites page. It binds a FavoritesPresenter keyed by the "pageId" argument and wraps
 * the inflated layout's list, blocking overlay, progress bar and empty placeholder in a
 * FavoritesView, detaching it in onDestroyView. Back presses go to the presenter, and menu
 * creation and selection go to the view.
 */
package com.talnemex.tv5.mts.mvp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.tv.mts.R
import com.talnemex.mvp.MvpLifecycle
import com.talnemex.tv5.activity.ActivityMainBase
import com.talnemex.tv5.fragment.BasePageFragment
import com.talnemex.tv5.mts.mvp.core.bindMvp
import com.talnemex.tv5.mts.mvp.presenter.FavoritesPresenter
import com.talnemex.tv5.mts.mvp.view.FavoritesView

class FavoritesFragment : BasePageFragment(), ActivityMainBase.OnBackPressedListener {

    /**
     * Lazy, so arguments are read on first use; a missing "pageId" throws at the !!. The same id
     * is the presenter key and the presenter's argument, so each page id gets its own presenter.
     */
    private val mvpLifecycle: MvpLifecycle<FavoritesPresenter, FavoritesView> by lazy {
        val pageId = arguments?.getString("pageId")!!
        bindMvp(pageId) { FavoritesPresenter(pageId) }
    }

    init {
        mUseActionbarOverlay = false
    }

    /**
     * With no presenter, the press is reported as not handled.
     */
    override fun onBackPressed() = mvpLifecycle.presenter?.onBackPressed() ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        mvpLifecycle.view?.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.favorites_page, container, false)
        mvpLifecycle.onViewCreated(
            FavoritesView(
                view.findViewById<RecyclerView>(R.id.list),
                view.findViewById<FrameLayout>(R.id.listBlocking),
                view.findViewById<ProgressBar>(R.id.loadingIndicator),
                view.findViewById<LinearLayout>(R.id.favoritesEmpty),
                supportActivity!!,
                fragmentManager!!
            )
        )
        return view
    }

    /**
     * Detaches the view before the superclass tears down the view hierarchy.
     */
    override fun onDestroyView() {
        mvpLifecycle.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return mvpLifecycle.view?.onOptionsItemSelected(item) ?: false
    }

}
