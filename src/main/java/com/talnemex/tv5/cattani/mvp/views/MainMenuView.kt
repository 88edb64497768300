/*
 * Renders the presenter's menu state into a RecyclerView and a header that shows the login phone
 * or a sign-in label. Clicks from the item holders and the header go to the presenter while one is
 * attached, otherwise they are dropped. Hiding the menu closes the drawer only on a
 * BaseSupportActivity that is not finishing.
 */
package com.talnemex.tv5.cattani.mvp.views

import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnemex.difflist.DiffAdapter
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.mvp.MvpView
import com.talnemex.tv5.activity.base.BaseSupportActivity
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.mvp.contracts.MainMenu
import com.talnemex.tv5.cattani.mvp.holders.MenuPageViewHolder

class MainMenuView(
        private val activity: FragmentActivity,
        private val menuList: RecyclerView,
        private val header: View,
        private val phone: TextView
) : MvpView<MainMenu.Presenter>(), MainMenu.View {
    /**
     * Passed to every item holder, so item clicks reach the presenter through this one lambda.
     */
    internal val onClick: (MainMenu.Page) -> Unit = { presenter?.onItemClick(it) }
    private val adapter = DiffAdapter.create {
        // The item layout is fixed once, when the adapter is built, based on whether the device is
        // a tablet.
        register<MainMenu.Page>(if (TvApplication.getInstance().isTablet) R.layout.menu_item_tablet else R.layout.menu_item,
                createHolder = { _, view -> MenuPageViewHolder(view, onClick) }
        )
    }

    init {
        menuList.layoutManager = LinearLayoutManager(menuList.context)
        menuList.disableDefaultChangeAnimation()
        menuList.isNestedScrollingEnabled = false
        header.setOnClickListener { presenter?.onHeaderClick() }
    }

    override fun hideMenu() {
        // Only BaseSupportActivity has hideDrawerMenu, and a finishing activity is left alone.
        if (activity.isFinishing || activity !is BaseSupportActivity) return
        activity.hideDrawerMenu()
    }

    override fun renderState(state: MainMenu.State) {
        // Items are loaded before the adapter is attached, so the list is filled on first display.
        adapter.showItems(state.items)

        // The adapter is assigned only once, because setting it again would make the list rebind
        // from scratch.
        if (menuList.adapter != adapter) {
            menuList.adapter = adapter
        }
        phone.text = state.headerText
        // The presenter disables the header while offline.
        header.isEnabled = state.isHeaderEnabled
    }
}
