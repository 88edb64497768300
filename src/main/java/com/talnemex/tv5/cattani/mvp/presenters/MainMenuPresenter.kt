/*
 * Builds the main drawer menu's state from three streams: the menu pages, the offline flag and the
 * id of the page currently shown. That id arrives through local broadcasts of
 * "action_page_showed". The receiver is registered when the presenter is constructed and removed
 * only in destroy. While a view is attached, each combined update is stored in lastState and
 * rendered. Header and item clicks send analytics and a local broadcast carrying a page action,
 * then ask the view to close the menu.
 */
package com.talnemex.tv5.cattani.mvp.presenters

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils

import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.libcommonutils.Analytics
import com.talnemex.mvp.MvpPresenter
import com.talnemex.mvp.tasks.toTask
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.actions.ShowPage
import com.talnemex.tv5.cattani.auth.UserAuthProvider
import com.talnemex.tv5.cattani.dialog.LoginFullscreen
import com.talnemex.tv5.cattani.mvp.contracts.MainMenu
import com.talnemex.tv5.cattani.mvp.interactors.ObserveOfflineStateInteractor
import com.talnemex.tv5.cattani.utils.AnalyticsUtils
import com.talnemex.tv5.cattani.utils.MenuPagesManager
import com.talnemex.utils.PreferenceUtil
import com.talnemex.utils.TvLocalBroadcastManager

import rx.Observable
import rx.subjects.BehaviorSubject

class MainMenuPresenter : MvpPresenter<MainMenu.View>(), MainMenu.Presenter {

    /**
     * Pushes the shown page's id into selectedPage, and ignores intents without a "pageId" extra.
     */
    private val pageShowedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("pageId")?.let {
                selectedPage.onNext(it)
            }
        }
    }

    private var selectedPage: BehaviorSubject<String> = BehaviorSubject.create()

    /**
     * Placeholder state until the first combined emission: no items, empty header text, header
     * enabled.
     */
    private var lastState = MainMenu.State(emptyList(), "", true)

    init {
        TvLocalBroadcastManager.getInstance().registerReceiver(pageShowedReceiver, IntentFilter("action_page_showed"))
        // Seeding with an empty id lets combineLatest emit before any page-shown broadcast
        // arrives.
        selectedPage.onNext("")
    }

    private val observePages = MenuPagesManager.observePages()
    /**
     * Repeated broadcasts for the same page do not trigger a rebuild of the state.
     */
    private val selectedPageObservable = selectedPage.distinctUntilChanged()

    /**
     * Called on every combined emission, so a login or logout shows only when one of the streams
     * next emits.
     */
    private fun getHeaderText(): String {
        return if (UserAuthProvider.getInstance().isAuthorized) {
            LoginFullscreen.phoneToEdit(PreferenceUtil.getString("last_login"))
        } else {
            resources.getString(R.string.sign_in)
        }
    }

    override fun onHeaderClick() {
        Analytics.sendAction("main_menu", "profile", "", 0L)
        sendAction(ShowPage.PROFILE_ACTION, bundleOf(
                "success_action" to "action_show_profile",
                "title" to resources.getString(R.string.profile)
        ))
        view?.hideMenu()
    }

    override fun destroy() {
        TvLocalBroadcastManager.getInstance().unregisterReceiver(pageShowedReceiver)
        super.destroy()
    }

    /**
     * Analytics goes out only when the converter yields a non-empty action name, but the page
     * broadcast is always sent.
     */
    override fun onItemClick(page: MainMenu.Page) {
        val action = AnalyticsUtils.convertPageToActionForMenu(page.page)
        if (!TextUtils.isEmpty(action)) {
            Analytics.sendAction("main_menu", action, "", 0L)
        }
        sendAction(page.page.action, page.page.extras)
        view?.hideMenu()
    }

    private fun sendAction(action: String, extras: Bundle) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(Intent(action).apply {
            putExtras(extras)
        })
    }

    override fun onViewAttached() {
        super.onViewAttached()

        // Shows the previous state at once on re-attach, instead of waiting for the streams.
        view?.renderState(lastState)
        // combineLatest waits until every source has emitted once. Example: pages [A, B], offline
        // false and selected "B" give B marked selected and an enabled header.
        runWhileViewAttached(Observable.combineLatest(
                observePages,
                ObserveOfflineStateInteractor.interact(),
                selectedPageObservable) { items, isOffline, selectedPage ->
            MainMenu.State(items.map { MainMenu.Page(it, it.id == selectedPage) }, getHeaderText(), !isOffline)
        }.toTask(onNext = {
            lastState = it
            view?.renderState(it)
        }))
    }
}
