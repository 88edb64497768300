/*
 * Hosts the launcher screen. onCreate gets an MvpLifecycle keyed "presenterKey" (waitForResume
 * false) that creates a LauncherPresenter on demand, then attaches a LauncherView wrapping this
 * activity, detaching it on ON_DESTROY.
 */
package com.talnemex.tv5.mts.mvp.activities

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talnemex.mvp.MvpLifecycle
import com.talnemex.tv5.mts.mvp.presenter.LauncherPresenter
import com.talnemex.tv5.mts.mvp.view.LauncherView

class LauncherActivity : androidx.fragment.app.FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lifecycle = MvpLifecycle.withActivityLifecycle<LauncherPresenter, LauncherView>(
            this,
            "presenterKey",
            false
        ) {
            LauncherPresenter()
        }
        this.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    lifecycle.onViewDestroyed()
                    this@LauncherActivity.lifecycle.removeObserver(this)
                }
            }
        })
        lifecycle.onViewCreated(LauncherView(this))
    }
}
