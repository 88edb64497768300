/*
 * Base fragment that builds an MVP view in onCreateView and reports view creation, view
 * destruction and visibility changes to a lazily created MvpLifecycle, which decides when the
 * presenter attaches.
 */
package com.talnemex.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.talnemex.mvp.inflater.FragmentViewInflater
import com.talnemex.mvp.inflater.RootViewInflater

abstract class MvpFragmentBase<TPresenter : IMvpPresenter<*>, TView> : Fragment() {

    /**
     * Lazy, so the lifecycle observer is registered on the first access to delegate or presenter,
     * not at construction.
     */
    protected open val delegate: MvpLifecycle<TPresenter, TView> by lazy {
        MvpLifecycle.withFragmentLifecycle(
            this,
            createPresenter = ::createMvpPresenter
        )
    }

    private fun updateHiddenFlag() {
        // Treats the fragment as hidden when it is hidden or its user-visible hint is false, as
        // for a page that is not current.
        delegate.onHiddenChanged(isHidden || !userVisibleHint)
    }

    val presenter: TPresenter?
        get() = delegate.presenter

    protected abstract fun createMvpPresenter(): TPresenter
    protected abstract fun createMvpView(inflater: RootViewInflater, activity: FragmentActivity): TView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = activity
        // With no host activity, no MVP view is created: an empty plain View is returned and the
        // delegate is never told about it.
        return if (activity == null) {
            View(inflater.context)
        } else {
            val rootViewInflater = FragmentViewInflater(inflater)
            // rootView is read only after createMvpView has run with this same inflater.
            delegate.onViewCreated(createMvpView(rootViewInflater, activity))
            rootViewInflater.rootView
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        delegate.onViewDestroyed()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateHiddenFlag()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        updateHiddenFlag()
    }
}
