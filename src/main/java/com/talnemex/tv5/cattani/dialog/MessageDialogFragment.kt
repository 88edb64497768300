/*
 * Shows a text message in a non-cancelable alert dialog with a single OK button, parsing the text
 * as HTML and making links clickable. The text comes from the "message" argument or, if that is
 * blank, from Intent.EXTRA_TEXT.
 */
package com.talnemex.tv5.cattani.dialog

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talnemex.kotlin.extensions.utils.bundleOf

class MessageDialogFragment : DialogFragment() {
    /**
     * Linkify.addLinks removes existing URLSpans, so the HTML link spans are collected first and
     * reattached afterwards at their original ranges.
     */
    private fun linkifyHtmlMessage(message: String): SpannableString {
        // add links from html (via Html.fromHtml)
        val text = Html.fromHtml(message)
        val urlSpans = text.getSpans(0, text.length, URLSpan::class.java)
        val spannableString = SpannableString(text)
        // add links from plain text using Linkify
        Linkify.addLinks(spannableString, Linkify.ALL)
        for (urlspan in urlSpans) {
            // The offsets come from the parsed text, which has the same characters as the copy, so
            // the ranges still match.
            spannableString.setSpan(urlspan, text.getSpanStart(urlspan), text.getSpanEnd(urlspan), 0)
        }
        return spannableString
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A blank "message" falls back to EXTRA_TEXT, and a missing one falls back to an empty
        // string.
        val message = arguments?.getString("message")?.run {
            if (isBlank()) null else this
        } ?: arguments?.getString(Intent.EXTRA_TEXT) ?: ""
        val title = arguments?.getString("title")
        return AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setMessage(linkifyHtmlMessage(message))
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok, null)
            .create().apply {
                // The message TextView only exists once the dialog is shown, so links become
                // clickable here.
                setOnShowListener {
                    val text = findViewById<View>(android.R.id.message)
                    if (text is TextView) {
                        text.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }
    }

    companion object {
        /**
         * The title defaults to an empty string.
         */
        fun newInstance(message: String, title: String = ""): MessageDialogFragment =
            MessageDialogFragment().apply {
                arguments = bundleOf(
                    "title" to title,
                    "message" to message
                )
            }
    }
}
