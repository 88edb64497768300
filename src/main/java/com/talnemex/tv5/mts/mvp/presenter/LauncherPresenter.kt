/*
 * Fetches the menu pages when created and, once they load and the view is ready, asks the view to
 * launch the main page.
 */
package com.talnemex.tv5.mts.mvp.presenter

import com.talnemex.mvp.MvpPresenter
import com.talnemex.mvp.tasks.toTask
import com.talnemex.tv5.cattani.utils.MenuPagesManager
import com.talnemex.tv5.mts.mvp.contract.Launcher

class LauncherPresenter : MvpPresenter<Launcher.View>(), Launcher.Presenter {
    init {
        runWhilePresenterAlive(MenuPagesManager.getPages().toTask(
                onSuccess = { doWhenViewReady { view?.launchMainPage() } }
        ))
    }
}
