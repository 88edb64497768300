package com.talnemex.difflist

import android.view.View

/**
 * Gets the clicked item together with the holder's views that take part in the transition to the
 * next screen (shared elements).
 */
interface TransitedItemClickListener<T> {
    fun onClick(item: T, transitedViews: List<View>)
}
