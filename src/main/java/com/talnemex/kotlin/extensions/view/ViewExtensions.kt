package com.talnemex.kotlin.extensions.view

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import com.talnemex.kotlin.extensions.R

/**
 * Searches the tree of parents in order to find view with specified [id].
 * Returns found view or null if not found
 */
fun View.findViewByIdInParents(id: Int): View? {
    var view: View? = null
    var parent: ViewParent? = parent

    // Each ancestor's whole subtree is searched, nearest ancestor first, so siblings and this view
    // can match. The walk stops at the first parent that is not a ViewGroup.
    while (parent is ViewGroup && view == null) {
        view = parent.findViewById(id)
        parent = parent.parent
    }
    return view
}

/**
 * Returns the direct child of this view that contains [nestedChild], or null if there is none.
 */
fun View.findDirectChild(nestedChild: View?): View? {
    // This view has no direct child containing itself.
    if (nestedChild == this) return null

    var currentChild: View? = nestedChild
    // Returns null when nestedChild is not inside this view, because the walk runs out of View
    // parents.
    while (currentChild != null && currentChild.parent != this) {
        currentChild = currentChild.parent as? View
    }

    return currentChild
}

/**
 * Returns true if the view has [View.getVisibility] == [View.VISIBLE], false otherwise
 */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        // False means GONE, so the view also gives up its layout space.
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * Returns true if the view has [View.getVisibility] == [View.INVISIBLE], false otherwise
 */
var View.invisible: Boolean
    get() = visibility == View.INVISIBLE
    set(value) {
        // Setting false makes the view VISIBLE even if it was GONE.
        visibility = if (value) View.INVISIBLE else View.VISIBLE
    }

fun View.hideKeyboard() {
    // Does nothing when the view is detached and has no window token.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.let { manager ->
        windowToken?.let { manager.hideSoftInputFromWindow(it, 0) }
    }
}

val View.isRtl: Boolean get() = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL

fun View.receiveTransition(key: String) {
    ViewCompat.setTransitionName(this, key)
}

internal inline fun View.runOnceWhenGlobalLayoutChanged(crossinline task: () -> Unit) {
    // The listener removes itself before the task runs, so the task runs only on the next layout
    // pass. The removal method was renamed in API 16.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            } else {
                @Suppress("DEPRECATION")
                viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
            task.invoke()
        }
    })
}

/**
 * Sets the paddings of this view to the respective values or restores the current ones.
 */
fun View.setSomePaddings(
    start: Int = ViewCompat.getPaddingStart(this),
    top: Int = paddingTop,
    end: Int = ViewCompat.getPaddingEnd(this),
    bottom: Int = paddingBottom
) {
    // Defaults are read at call time, so omitted sides keep their current padding. Start and end
    // swap in RTL.
    ViewCompat.setPaddingRelative(this, start, top, end, bottom)
}

/**
 * Sets view's [translationX] property.
 * In case of RTL, the value is mirrored.
 */
fun View.setTranslationXAndMirrorForRtl(translationX: Float) {
    // For example, 20f becomes -20f in RTL.
    this.translationX = if (isRtl) -translationX else translationX
}

/**
 * Defines that the transition [key] attached to this view will be mapped to transition with [key] which is defined in other view
 * (this view will become shared element).
 */
fun View.setTransitionKey(key: String) {
    // Stored as a tag, not as the real transition name; transitionKeyOrName prefers this tag.
    setTag(R.id.transitionName, key)
}

/**
 * Returns the transition key set for this view, or its [View.getTransitionName] if no key is set.
 */
val View.transitionKeyOrName: String?
    get() = getTag(R.id.transitionName)?.toString() ?: ViewCompat.getTransitionName(this)

/**
 * Requests focus and shows software keyboard, if need
 */
fun View.showKeyboard() {
    // showSoftInput targets this view, so it is focused first.
    requestFocus()
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.showSoftInput(this, 0)
}
