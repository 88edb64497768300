/*
 * Remembers a scroll position for each view id, tied to the hash code of the item list it was
 * saved with.
 */
package com.talnemex.tv5.mts.utils

class ScrollPositionStorage {
    data class ScrollableViewProperties(
            val itemsHashCode: Int = 0,
            val scrollX: Int = 0
    )

    val dataList: MutableMap<String, ScrollableViewProperties> = hashMapOf()

    fun getPosition(id: String, items: List<*>): Int {

        val properties = dataList[id]

        /**
         * For example, a position of 5 saved with a list whose hash is 42 is returned only while
         * the list still hashes to 42. Otherwise the result is 0.
         */
        return if (properties == null || properties.itemsHashCode != items.hashCode()) {
            0
        } else {
            properties.scrollX
        }
    }

    fun putPosition(id: String, items: List<*>, position: Int) {
        dataList.put(id, ScrollableViewProperties(items.hashCode(), position))
    }
}
