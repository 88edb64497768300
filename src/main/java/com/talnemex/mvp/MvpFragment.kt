package com.talnemex.mvp

import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import com.talnemex.mvp.inflater.RootViewInflater

/**
 * An MVP fragment with a fixed layout: the layout of getLayoutRes is inflated as the fragment's
 * root, and the MVP view is created on it.
 */
abstract class MvpFragment<TPresenter : IMvpPresenter<*>, TView> : MvpFragmentBase<TPresenter, TView>() {

    @LayoutRes
    protected abstract fun getLayoutRes(): Int

    protected abstract fun createMvpView(view: View, activity: FragmentActivity): TView

    final override fun createMvpView(inflater: RootViewInflater, activity: FragmentActivity): TView =
        createMvpView(inflater.inflate(getLayoutRes()), activity)
}
