/*
 * Wraps text in character styles, each spanning the whole text; a list applies its styles in
 * order, each wrapping the previous result.
 */
package com.talnemex.kotlin.extensions.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle

fun CharacterStyle.wrap(text: CharSequence): CharSequence =
    SpannableString(text).apply {
        setSpan(this@wrap, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

fun List<CharacterStyle>.wrap(text: CharSequence): CharSequence =
    fold(text) { wrappingText, style ->
        style.wrap(wrappingText)
    }
