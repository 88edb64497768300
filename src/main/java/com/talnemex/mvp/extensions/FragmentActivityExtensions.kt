/*
 * Binds an MVP lifecycle object to a FragmentActivity: bindMvp gets it from
 * MvpLifecycle.withActivityLifecycle under the given key, reports the view as created right away,
 * and reports it as destroyed when the activity reaches ON_DESTROY.
 */
package com.talnemex.mvp.extensions

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talnemex.mvp.IMvpPresenter
import com.talnemex.mvp.MvpLifecycle

inline fun <TPresenter : IMvpPresenter<*>, TView> FragmentActivity.bindMvp(
    key: String = "presenterKey",
    noinline createPresenter: () -> TPresenter,
    view: TView
): MvpLifecycle<TPresenter, TView> {
    val lifecycle = MvpLifecycle.withActivityLifecycle<TPresenter, TView>(this, key, createPresenter = createPresenter)
    // Add event on activity destroyed to remove lifecycle observer
    val observer = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // Only ON_DESTROY is acted on, and the observer then removes itself so it does not
            // stay registered on the finished activity.
            if (event == Lifecycle.Event.ON_DESTROY) {
                lifecycle.onViewDestroyed()
                // Remove lifecycle observer
                getLifecycle().removeObserver(this)
            }
        }
    }

    // Start observing events
    getLifecycle().addObserver(observer)
    // Set created state
    lifecycle.onViewCreated(view)
    return lifecycle
}
