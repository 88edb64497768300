package com.talnemex.mvp.inflater

import android.view.View
import androidx.annotation.LayoutRes

/**
 * Given to the code that creates an MVP view: the layout it inflates here becomes the root view
 * of the screen that hosts the MVP view.
 */
interface RootViewInflater {
    fun inflate(@LayoutRes layoutRes: Int): View
}
