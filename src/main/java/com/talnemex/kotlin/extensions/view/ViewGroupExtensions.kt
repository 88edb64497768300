/*
 * Extension helpers for reading a group's children and inflating layouts into it.
 */
package com.talnemex.kotlin.extensions.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

val ViewGroup.children: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

fun ViewGroup.inflate(layoutRes: Int): View {
    val inflater = LayoutInflater.from(this.context)
    // The parent supplies layout params, and false defers attaching so inflateAndAttach can add
    // the view itself.
    val view = inflater.inflate(layoutRes, this, false)
    return view
}

fun ViewGroup.inflateAndAttach(layoutRes: Int): View {
    val view = inflate(layoutRes)
    addView(view)
    return view
}
