/*
 * Implements the launcher view by closing its activity with no transition and opening the start
 * page.
 */
package com.talnemex.tv5.mts.mvp.view

import androidx.fragment.app.FragmentActivity
import com.talnemex.mvp.MvpView
import com.talnemex.tv5.mts.mvp.contract.Launcher
import com.talnemex.tv5.pages.PageManager

class LauncherView(private val activity: FragmentActivity) : MvpView<Launcher.Presenter>(), Launcher.View {
    override fun launchMainPage() {
        activity.finish()
        // Zero for both animation resources turns off the closing transition.
        activity.overridePendingTransition(0, 0)
        PageManager.getInstance().showStart(activity)
    }
}
