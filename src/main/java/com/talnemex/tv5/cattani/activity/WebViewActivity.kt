/*
 * Plain base activity on the portrait layout, with no options menu and an up button.
 */
package com.talnemex.tv5.cattani.activity

import android.view.Menu
import com.talnemex.tv5.activity.ActivityMainBase
import com.talnemex.tv5.cattani.R

class WebViewActivity : ActivityMainBase() {

    override fun getContentResource(): Int = R.layout.activity_main_port

    override fun inflateOptionsMenu(menu: Menu?) {}

    override fun homeAsUpEnabled() = true
}
