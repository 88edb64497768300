package com.talnemex.tv5.cattani.activity

import com.talnemex.tv5.R
import com.talnemex.tv5.pages.PageManager

/**
 * Activity that represents main activity in landscape orientation
 */
class ActivityMainLand : DynamicMenuSupportActivity() {

    /**
     * Returns false here; the portrait activity keeps the inherited action bar overlay setting.
     */
    override fun getContentResource() = R.layout.activity_main_tablet
    override fun getDefaultAction() = PageManager.getInstance().startPage
    override fun hasActionbarOverlay() = false

}
