/*
 * Returns tinted versions of drawables by wrapping them with DrawableCompat and then applying
 * either a single color or a ColorStateList. Callers must use the returned drawable, not the
 * receiver.
 */
package com.talnemex.kotlin.extensions.drawable

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

fun Drawable.wrapWithTintColor(@ColorInt tintColor: Int): Drawable {
    // mutate gives the wrapper its own state, so the tint does not spread to other drawables
    // loaded from the same resource.
    val tintDrawable = DrawableCompat.wrap(this).mutate()
    DrawableCompat.setTint(tintDrawable, tintColor)
    return tintDrawable
}

fun Drawable.wrapWithTintList(tintList: ColorStateList?): Drawable {
    val tintDrawable = DrawableCompat.wrap(this).mutate()
    DrawableCompat.setTintList(tintDrawable, tintList)
    return tintDrawable
}

fun Drawable.wrapWithTintRes(context: Context, @ColorRes tintRes: Int): Drawable {
    // The color resource is resolved as a state list, so pressed or disabled variants tint too.
    return wrapWithTintList(ContextCompat.getColorStateList(context, tintRes))
}
