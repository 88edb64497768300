package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId

/**
 * Обёртка над элементом списка с признаком выделения.
 */
data class SelectableItemWrapper<T : WithId>(
    val segmentItem: T,
    val isSelected: Boolean = false
) : WithId {
    /**
     * The id ignores isSelected, so toggling selection keeps the same identity.
     */
    override val id = segmentItem.id
}
