/*
 * Turns strings and iterables into Android spanned text, either by joining items while keeping
 * their spans or by parsing HTML, optionally with links detected. Both String? functions return
 * null for null or blank input rather than an empty span.
 */
package com.talnemex.kotlin.extensions.core

import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.URLSpan
import android.text.util.Linkify

/**
 * The pieces are appended into one SpannableStringBuilder, so spans on Spanned pieces survive, and
 * the result is copied into an immutable SpannedString. A limit of -1 means no limit.
 */
fun <T> Iterable<T>.joinToSpannedString(
        separator: CharSequence = ", ",
        prefix: CharSequence = "",
        postfix: CharSequence = "",
        limit: Int = -1,
        truncated: CharSequence = "...",
        transform: ((T) -> CharSequence)? = null
): SpannedString {
    val sb = SpannableStringBuilder()
    joinTo(sb, separator, prefix, postfix, limit, truncated, transform)
    return SpannedString(sb)
}

fun String?.toLinkifiedSpannableString(): SpannableString? {
    return this
            ?.takeIf { it.isNotBlank() }
            ?.let { Html.fromHtml(it) }
            ?.let { text ->
                SpannableString(text).apply {
                    Linkify.addLinks(this, Linkify.ALL)
                    // Linkify removes the URLSpans already on the spannable, so the HTML anchors
                    // are copied back from text, which Linkify left unchanged.
                    for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
                        setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), 0)
                    }
                }
            }
}

fun String?.toSpannedHtml(): Spanned? {
    return this
            ?.takeIf { it.isNotBlank() }
            ?.let { Html.fromHtml(it) }
}
