package com.talnemex.tv5.deeplink

import android.content.Intent
import android.os.Bundle
import com.talnemex.deeplink.DeeplinkBase
import com.talnemex.utils.TvLocalBroadcastManager
import kotlin.jvm.JvmOverloads

object Deeplink : DeeplinkBase<TvLocalBroadcastManager>() {
    /**
     * Since args is the only default, Java callers also get an overload without args.
     */
    @JvmOverloads
    fun addPage(page: String, args: Bundle? = null, link: String, vararg requiredArgs: String) = apply {
        addPage(link, args, createBroadcastRoute(page), *requiredArgs)
    }

    /**
     * The fallback action uses the same broadcast route, and apply returns Deeplink so calls can
     * be chained.
     */
    fun setDefaultPage(page: String) = apply {
        setDefaultAction(createBroadcastRoute(page))
    }

    // Broadcasts the page as an intent action, carrying the link arguments as extras.
    private fun createBroadcastRoute(page: String): (TvLocalBroadcastManager, Bundle) -> Unit =
        { broadcastManager, args ->
            broadcastManager.sendBroadcast(Intent(page).apply { putExtras(args) })
        }
}
