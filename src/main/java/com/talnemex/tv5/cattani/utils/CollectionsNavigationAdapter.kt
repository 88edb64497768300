/*
 * Feeds video collections to a navigation spinner, labelling each entry by its name.
 */
package com.talnemex.tv5.cattani.utils

import android.content.Intent
import android.view.LayoutInflater

import com.talnemex.tv5.cattani.data.VideoCollection
import com.talnemex.tv5.utils.NavigationSpinnerAdapter

class CollectionsNavigationAdapter(inflater: LayoutInflater,
                                   title: String,
                                   items: List<VideoCollection>,
                                   private val onClickAction: String)
    : NavigationSpinnerAdapter<VideoCollection>(inflater, title, items) {

    override fun createClickIntent(position: Int): Intent? {
        // The clicked collection travels under the extra key "item". The intent names no target,
        // only the action string given at construction.
        return Intent(onClickAction).putExtra("item", mItems[position])
    }

    override fun getItemText(item: VideoCollection): String = item.name
}
