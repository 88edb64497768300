/*
 * Builds the main menu screen. The layout is chosen once per fragment from whether the app reports
 * a tablet, and a new MainMenuPresenter is created. The menu list, header and phone views from the
 * inflated layout are then passed, with the activity, to MainMenuView.
 */
package com.talnemex.tv5.cattani.mvp.fragments

import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.talnemex.mvp.MvpFragment
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.mvp.presenters.MainMenuPresenter
import com.talnemex.tv5.cattani.mvp.views.MainMenuView

class MainMenuFragment : MvpFragment<MainMenuPresenter, MainMenuView>() {
    /**
     * This is evaluated when the fragment is constructed, so the tablet check is done before the
     * layout is requested.
     */
    private val layoutRes: Int = if (TvApplication.getInstance().isTablet) {
        R.layout.menu_content_tablet
    } else {
        R.layout.menu_content
    }

    override fun getLayoutRes(): Int = layoutRes

    override fun createMvpPresenter(): MainMenuPresenter = MainMenuPresenter()

    override fun createMvpView(view: View, activity: FragmentActivity): MainMenuView {
        val menuItems = view.findViewById<RecyclerView>(R.id.menuItems)
        val header = view.findViewById<View>(R.id.menuHeader)
        val phone = view.findViewById<TextView>(R.id.phone)
        return MainMenuView(activity, menuItems, header, phone)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
