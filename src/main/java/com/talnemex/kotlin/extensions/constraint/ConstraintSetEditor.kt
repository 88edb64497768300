package com.talnemex.kotlin.extensions.constraint

import android.view.View
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Wraps a ConstraintSet and offers View extension functions, in scope only inside an editor block,
 * that connect or clear one side of a view by its id. Every connection goes through connect(),
 * which turns the view's own parent into PARENT_ID. hide and show change only the visibility
 * recorded in the set. None of these edits reach the screen until the set is applied to a layout.
 */
class ConstraintSetEditor(private val set: ConstraintSet) {
    // TOP
    fun View.topToTop(target: View) = connect(this, ConstraintSet.TOP, target, ConstraintSet.TOP)
    /**
     * Puts this view's top against the target's bottom, which stacks it below the target.
     */
    fun View.topToBottom(target: View) = connect(this, ConstraintSet.TOP, target, ConstraintSet.BOTTOM)

    // START
    fun View.startToStart(target: View) = connect(this, ConstraintSet.START, target, ConstraintSet.START)

    /**
     * Puts this view's start against the target's end, which places it after the target in the
     * layout direction.
     */
    fun View.startToEnd(target: View) = connect(this, ConstraintSet.START, target, ConstraintSet.END)

    // END
    fun View.endToEnd(target: View) = connect(this, ConstraintSet.END, target, ConstraintSet.END)

    fun View.endToStart(target: View) = connect(this, ConstraintSet.END, target, ConstraintSet.START)

    // BOTTOM
    fun View.bottomToBottom(target: View) = connect(this, ConstraintSet.BOTTOM, target, ConstraintSet.BOTTOM)

    fun View.bottomToTop(target: View) = connect(this, ConstraintSet.BOTTOM, target, ConstraintSet.TOP)

    /**
     * Each unbind call clears the constraint on that one side only and leaves the other sides as
     * they are.
     */
    fun View.unbindTop() = set.clear(this.id, ConstraintSet.TOP)

    fun View.unbindStart() = set.clear(this.id, ConstraintSet.START)

    fun View.unbindEnd() = set.clear(this.id, ConstraintSet.END)

    fun View.unbindBottom() = set.clear(this.id, ConstraintSet.BOTTOM)

    /**
     * The parent has to be referenced as PARENT_ID rather than by its own id. Only the view's
     * direct parent is matched; any other target is referenced by its id.
     */
    private fun connect(view: View, viewBorder: Int, target: View, targetBorder: Int) {
        val targetId = when {
            target == view.parent -> ConstraintSet.PARENT_ID
            else -> target.id
        }
        set.connect(view.id, viewBorder, targetId, targetBorder)
    }

    /**
     * GONE, unlike INVISIBLE, also frees the space the views took in the layout.
     */
    fun hide(vararg views: View) {
        for (view in views) {
            set.setVisibility(view.id, ConstraintSet.GONE)
        }
    }

    fun show(vararg views: View) {
        for (view in views) {
            set.setVisibility(view.id, ConstraintSet.VISIBLE)
        }
    }
}
