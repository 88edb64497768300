/*
 * Marks a FilterSelection as a separate list item type that reuses the selection's id.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.difflist.WithId

data class FilterSelectionSort(val filterSelection: FilterSelection) : WithId {

    override val id: String = filterSelection.id
}
