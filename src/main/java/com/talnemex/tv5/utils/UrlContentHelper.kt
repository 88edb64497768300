package com.talnemex.tv5.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talnemex.tv5.R
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.deeplink.Deeplink
import com.talnemex.utils.LogTv
import com.talnemex.utils.TvLocalBroadcastManager

/**
 * Opens links found in content (segments, web pages, pushes): the app's own links as deeplinks,
 * everything else outside the app.
 *
 * The app's own links are those of R.string.deeplink_scheme ("tv5://movie/42") and web links to
 * R.string.deeplink_web_host, whose host is dropped as HttpStartActivity does
 * ("https://host/movie/42" is handled as "https://movie/42").
 */
object UrlContentHelper {

    /**
     * Launches the url through Deeplink when it is one of the app's own links.
     * @return true when it was launched, false when the url is not the app's own (or empty)
     */
    fun launchDeeplinkIfPossible(context: Context, url: String?): Boolean {
        val uri = toDeeplink(context, url) ?: return false
        Deeplink.launch(uri, TvLocalBroadcastManager.getInstance())
        return true
    }

    /**
     * The app's own links are launched as deeplinks; any other link is viewed by whatever
     * outside the app handles it.
     */
    fun launchLink(link: String) {
        val context = TvApplication.getInstance()
        if (!launchDeeplinkIfPossible(context, link)) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                LogTv.e(this, e)
            }
        }
    }

    private fun toDeeplink(context: Context, url: String?): Uri? {
        if (url.isNullOrBlank()) {
            return null
        }
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme ?: return null
        if (scheme.equals(context.getString(R.string.deeplink_scheme), ignoreCase = true)) {
            return uri
        }
        val webHost = context.getString(R.string.deeplink_web_host)
        if ((scheme == "http" || scheme == "https") && uri.authority.equals(webHost, ignoreCase = true)) {
            return Uri.parse(uri.toString().replace("${uri.authority}/", ""))
        }
        return null
    }
}
