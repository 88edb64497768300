/*
 * Registers one piece of content with Firebase App Indexing and records a matching VIEW user
 * action for it, using an app deep link, an optional web URL and a title. The nested Builder
 * builds both URIs from string resources and the app's package name. build() refuses to create an
 * indexer without an app URI and a title. start() publishes the indexable and opens the action,
 * and stop() ends that same action, so the two are meant to be called as a pair on one instance.
 */
package com.talnemex.indexer

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.StringRes
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.builders.Indexables
import com.talnemex.libtvdeeplink.R

class DeeplinkIndexer(private val appUrl: Uri?, private val webUrl: Uri?, private val title: String) {
    /**
     * The action is built once, at construction, so that stop() ends the very object that start()
     * began.
     */
    private val action: Action = Action.Builder(Action.Builder.VIEW_ACTION)
            .setObject(title, appUrl.toString(), webUrl?.toString())
            .build()

    fun start() {
        // The indexable uses the web URL when there is one and falls back to the app URL when
        // webUrl is null.
        FirebaseAppIndex.getInstance().update(Indexables.newSimple(title, (webUrl ?: appUrl).toString()))
        FirebaseUserActions.getInstance().start(action)
    }

    fun stop() {
        FirebaseUserActions.getInstance().end(action)
    }

    class Builder(private val context: Context) {
        private var appUri: Uri? = null
        private var webUri: Uri? = null
        private var title: String? = null

        fun setAppPath(path: String): Builder = this.also { this.appUri = createAppUri(path) }

        fun setWebPath(path: String): Builder = this.also { this.webUri = createWebUri(path) }

        /**
         * Both URIs come from the same path, and this replaces any values set earlier through
         * setAppPath or setWebPath.
         */
        fun setPath(path: String): Builder = this.also {
            this.appUri = createAppUri(path)
            this.webUri = createWebUri(path)
        }

        fun setTitle(@StringRes titleRes: Int): Builder = setTitle(context.getString(titleRes))

        fun setTitle(title: String): Builder = this.also { this.title = title }

        fun build(): DeeplinkIndexer {
            // The mutable fields are copied into locals so that the null check below smart-casts
            // them.
            val title = title
            val appUri = appUri
            val webUri = webUri

            return when {
                // Only appUri and title are required; webUri may stay null and is passed on as
                // null.
                appUri == null || title == null -> throw java.lang.IllegalStateException("Deeplink url is empty!")
                else -> DeeplinkIndexer(appUri, webUri, title)
            }
        }

        private fun createAppUri(path: String): Uri {
            val scheme = context.getString(R.string.deeplink_scheme)
            val packageName = context.applicationContext.packageName

            return Uri.parse("android-app://$packageName/$scheme/$path")
        }

        private fun createWebUri(path: String): Uri {
            val scheme = context.getString(R.string.deeplink_web_scheme)
            val host = context.getString(R.string.deeplink_web_host)
            return if (TextUtils.isEmpty(path))
                Uri.parse("$scheme://$host")
            else Uri.parse("$scheme://$host/$path")
        }
    }
}
