/*
 * Compares two item lists for DiffUtil. Items count as the same when they share a runtime class
 * and either their WithId ids or their equals results match, and they count as unchanged only when
 * equals holds.
 */
package com.talnemex.difflist

import androidx.recyclerview.widget.DiffUtil

class DiffCallback(
    val oldItems: List<Any?>,
    val newItems: List<Any?>
) : DiffUtil.Callback() {

    override fun getNewListSize() = newItems.size

    override fun getOldListSize() = oldItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        // A null on either side is never the same item, so a null entry appears as a removal plus
        // an insertion. Two objects of one WithId class that both have id 5 but differ elsewhere
        // count as the same item, and areContentsTheSame then decides by equals whether they
        // changed.
        return oldItem != null && newItem != null && oldItem::class.java == newItem::class.java &&
                if (oldItem is WithId && newItem is WithId) oldItem.id == newItem.id else oldItem == newItem
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        return oldItem != null && newItem != null && oldItem == newItem
    }
}
