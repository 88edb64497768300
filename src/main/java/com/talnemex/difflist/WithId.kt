package com.talnemex.difflist

/**
 * An item with a stable id: DiffCallback takes two items of one class with equal ids for the same
 * item, whose contents may have changed.
 */
interface WithId {
    val id: String
}
