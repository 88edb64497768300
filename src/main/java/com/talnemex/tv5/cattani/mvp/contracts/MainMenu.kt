/*
 * Defines the main menu's MVP view and presenter contracts and the state that the view renders.
 */
package com.talnemex.tv5.cattani.mvp.contracts

import com.talnemex.difflist.WithId
import com.talnemex.tv5.cattani.mvp.items.PageItem

class MainMenu {
    interface View {
        fun hideMenu()
        fun renderState(state: State)
    }

    interface Presenter {
        fun onItemClick(page: Page)
        fun onHeaderClick()
    }

    data class State(val items: List<Page>, val headerText: String, val isHeaderEnabled: Boolean)

    data class Page(val page: PageItem, val selected: Boolean = false) : WithId {
        /**
         * The id is the wrapped PageItem's, so selecting a page does not change it.
         */
        override val id: String = page.id
    }
}
