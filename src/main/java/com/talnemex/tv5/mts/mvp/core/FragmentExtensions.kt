/*
 * These Fragment overloads only construct an MvpLifecycle for this fragment. The second omits the
 * key, so MvpLifecycle's own default is used. Neither adds a destroy observer, so callers must
 * call onViewDestroyed themselves.
 */
package com.talnemex.tv5.mts.mvp.core

import com.talnemex.mvp.IMvpPresenter
import com.talnemex.mvp.MvpLifecycle

fun <TPresenter, TView> androidx.fragment.app.Fragment.bindMvp(
    presenterKey: String,
    createPresenter: () -> TPresenter
): MvpLifecycle<TPresenter, TView> where TPresenter : IMvpPresenter<TView>  {
    return MvpLifecycle(this, presenterKey, createPresenter)
}

fun <TPresenter, TView> androidx.fragment.app.Fragment.bindMvp(
    createPresenter: () -> TPresenter
): MvpLifecycle<TPresenter, TView> where TPresenter : IMvpPresenter<TView>  {
    return MvpLifecycle(this, createPresenter = createPresenter)
}
