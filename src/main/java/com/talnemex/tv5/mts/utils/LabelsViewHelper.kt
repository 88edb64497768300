/*
 * Shows a label's name and background colour in the given layout, or hides the layout when there
 * is no label.
 */
package com.talnemex.tv5.mts.utils

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talnemex.tv5.mts.items.Label

object LabelsViewHelper {

    fun setLabel(labelText: TextView, labelLayout: ViewGroup, label: Label?) {
        if (label != null) {
            labelLayout.visibility = View.VISIBLE
            labelLayout.setBackgroundColor(label.backgroundColor)
            labelText.text = label.name
        } else {
            // INVISIBLE rather than GONE keeps the layout's space, so the surrounding views do not
            // shift.
            labelLayout.visibility = View.INVISIBLE
        }
    }

}
