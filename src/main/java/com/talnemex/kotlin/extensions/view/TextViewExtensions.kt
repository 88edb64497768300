package com.talnemex.kotlin.extensions.view

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.talnemex.kotlin.extensions.drawable.wrapWithTintList

/**
 * Useful for checking if the text of a textView was ellipsized because of the max number of lines specified.
 * @param onCompleted - called after checking is completed. Receives a boolean that is true if text was ellipsized.
 */
fun TextView.checkIfEllipsized(onCompleted: (Boolean) -> Unit) {
    // Counts as ellipsized when there are more lines than maxLines or the laid-out text differs
    // from the set text.
    fun isEllipsized(): Boolean {
        return (lineCount > TextViewCompat.getMaxLines(this)
                || text?.toString() != layout?.text?.toString())
    }

    // Before the first layout pass the result is delivered later; otherwise onCompleted runs
    // synchronously.
    if (layout == null) {
        // wait until the layout is calculated
        post {
            onCompleted(isEllipsized())
        }
    } else {
        onCompleted(isEllipsized())
    }
}

/**
 * Sets compound drawables for textView as well as a color for those drawables.
 * @param start - resource id for a drawable that will be placed to the left/start side of the text view
 * @param end - resource id for a drawable that will be placed to the right/end side of the text view
 * @param color - ColorStateList to be used as a tint for drawables
 */
fun TextView.setDrawablesResWithColor(
    start: Int? = null,
    end: Int? = null,
    color: ColorStateList? = null
) {
    // A null id gives no drawable on that side.
    val startDrawable = start?.let { ContextCompat.getDrawable(context, it) }
    val endDrawable = end?.let { ContextCompat.getDrawable(context, it) }
    setDrawablesWithColor(startDrawable, endDrawable, color)
}

/**
 * Sets compound drawables for textView as well as a color for those drawables.
 * @param start - drawable that will be placed to the left/start side of the text view
 * @param end - drawable that will be placed to the right/end side of the text view
 * @param color - ColorStateList to be used as a tint for drawables
 */
fun TextView.setDrawablesWithColor(
    start: Drawable? = null,
    end: Drawable? = null,
    color: ColorStateList? = null
) {
    // Top and bottom drawables are always cleared. Start and end follow the layout direction.
    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
        this,
        start?.wrapWithTintList(color),
        null,
        end?.wrapWithTintList(color),
        null
    )
}

/**
 * Sets text to a text view or completely hides it (View.GONE) if the passed text is null or blank
 * @param text - the text value to display in the text view.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
    // Blank text such as "  " also hides the view, but it is still assigned.
    visible = !text.isNullOrBlank()
    setText(text)
}

/**
 * Sets text to a text view or makes it completely hidden (View.GONE) if the passed res is null
 * @param textRes - the text resource id to display in the text view.
 */
fun TextView.setTextResOrHide(@StringRes textRes: Int?) {
    // A null res hides the view but leaves the previous text in place.
    textRes?.let {
        setText(it)
        visible = true
    } ?: run {
        visible = false
    }
}
