package com.talnemex.tv5.cattani.activity

import com.talnemex.tv5.R
import com.talnemex.tv5.pages.PageManager

/**
 * Activity that represents main activity in portrait orientation
 */
class ActivityMainPort : DynamicMenuSupportActivity() {

    /**
     * Uses the portrait layout; the landscape activity uses the tablet layout.
     */
    override fun getContentResource() = R.layout.activity_main_port
    override fun getDefaultAction() = PageManager.getInstance().startPage
}
