/*
 * Binds a presenter to a FragmentActivity. bindMvp builds an MvpLifecycle from the key, the
 * waitForResume flag and the presenter factory. It then registers an observer that calls
 * onViewDestroyed on ON_DESTROY. Callers still attach their own view with onViewCreated on the
 * returned object.
 */
package com.talnemex.tv5.mts.mvp.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talnemex.mvp.IMvpPresenter
import com.talnemex.mvp.MvpLifecycle

fun <TPresenter, TView> androidx.fragment.app.FragmentActivity.bindMvp(
    key: String = "presenterKey",
    waitForResume: Boolean = true,
    createPresenter: () -> TPresenter
): MvpLifecycle<TPresenter, TView> where TPresenter : IMvpPresenter<TView>, TPresenter: Any {
    val lifecycle = MvpLifecycle.withActivityLifecycle<TPresenter, TView>(
        this,
        key,
        waitForResume,
        createPresenter
    )
    // The observer unregisters itself after acting, so onViewDestroyed runs once per activity.
    this.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                lifecycle.onViewDestroyed()
                this@bindMvp.lifecycle.removeObserver(this)
            }
        }
    })
    return lifecycle
}
