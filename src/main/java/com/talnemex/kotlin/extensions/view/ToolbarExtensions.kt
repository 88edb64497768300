/*
 * Makes the toolbar's navigation button call the given callback, with a back icon by default.
 */
package com.talnemex.kotlin.extensions.view

import androidx.appcompat.widget.Toolbar
import com.talnemex.kotlin.extensions.R

fun Toolbar.handleNavigationUp(
    iconRes: Int = R.drawable.ic_toolbar_back,
    navigateUp: () -> Unit
) {
    setNavigationOnClickListener { navigateUp() }
    setNavigationIcon(iconRes)
}
