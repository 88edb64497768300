/*
 * Loads a ConstraintSet from a layout or from another set, then runs an editor block on it and
 * returns the same set for chaining.
 */
package com.talnemex.kotlin.extensions.constraint

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

fun ConstraintSet.from(view: ConstraintLayout, changes: ConstraintSetEditor.() -> Unit = {}): ConstraintSet {
    // clone replaces everything the set held before, so the changes are applied on top of the
    // copied state.
    clone(view)
    return edit(changes)
}

fun ConstraintSet.from(other: ConstraintSet, changes: ConstraintSetEditor.() -> Unit = {}): ConstraintSet {
    clone(other)
    return edit(changes)
}

fun ConstraintSet.edit(changes: ConstraintSetEditor.() -> Unit): ConstraintSet {
    // The block receives a new editor over this set, so its View extension functions are available
    // inside the block.
    ConstraintSetEditor(this).let(changes)
    return this
}
