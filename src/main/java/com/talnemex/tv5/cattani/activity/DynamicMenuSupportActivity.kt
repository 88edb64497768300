/*
 * Opens pages chosen from the menu page list instead of fixed fragments, for activities built on
 * it such as the portrait and landscape main screens. showFragmentPage checks the tag first: two
 * special tags start an asynchronous load of the page list from MenuPagesManager, and all other
 * tags go to the base class. When a page matches, its action and extras are sent as a local
 * broadcast rather than shown directly. The only state is the current subscription, which is
 * replaced by each new load and cancelled in onDestroy.
 */
package com.talnemex.tv5.cattani.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.talnemex.kotlin.extensions.rx.subscribeBy
import com.talnemex.tv5.activity.ActivityMainBase
import com.talnemex.tv5.cattani.mvp.items.PageItem
import com.talnemex.tv5.cattani.utils.MenuPagesManager
import com.talnemex.utils.Log
import com.talnemex.utils.TvLocalBroadcastManager
import rx.Subscription

open class DynamicMenuSupportActivity : ActivityMainBase() {

    /**
     * Holds the pending page-list load; only one is kept at a time.
     */
    private var subscription: Subscription? = null

    private fun loadAndShowPage(filter: (List<PageItem>) -> PageItem?) {
        // Cancels an older load so a slow earlier result can't broadcast after a newer request.
        subscription?.unsubscribe()

        subscription = MenuPagesManager.getPages().subscribeBy(
                onError = {
                    Log.e(this, it)
                },
                onSuccess = { pages ->
                    filter(pages)?.let {
                        // Builds the broadcast from the matched page's action and extras; a filter
                        // result of null sends nothing.
                        val intent = Intent(it.action).apply { putExtras(it.extras) }
                        TvLocalBroadcastManager.getInstance().sendBroadcast(intent)
                    }
                }
        )
    }

    /**
     * Returns true when the tag was handled here, so the caller skips the normal fragment display.
     */
    private fun loadAndShowPageIfNeeded(action: String, args: Bundle): Boolean {
        return when (action) {
            "load_main_page" -> {
                loadAndShowPage { it.firstOrNull { it.action == "main_page" } }
                return true
            }
            "load_page_by_id" -> {
                // If the bundle has no "id" entry, id is null.
                val id: String? = args.getString("id")
                loadAndShowPage { it.firstOrNull { it.id == id } }
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun onDestroy() {
        // Stops a load still in flight so its callback can't run after the activity is gone.
        subscription?.unsubscribe()
        super.onDestroy()
    }

    override fun showFragmentPage(fragment: Class<out Fragment>, tag: String, allowStateLoss: Boolean, args: Bundle) {
        if (!loadAndShowPageIfNeeded(tag, args)) {
            super.showFragmentPage(fragment, tag, allowStateLoss, args)
        }
    }
}
