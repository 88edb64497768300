/*
 * Shows a web address in a WebView and hands links off to apps where it can. onCreate reads the
 * address from the "url" argument. onViewCreated sets up the WebView, reports the open to
 * analytics, and then either launches the address as a deeplink or loads it. Links tapped inside
 * the page go through the same deeplink helper or, for intent-scheme links, are started as
 * activities. The back key walks the WebView history before leaving the page.
 */
package com.talnemex.tv5.cattani.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.libcommonutils.Analytics
import com.talnemex.tv5.activity.ActivityMainBase
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.fragment.BasePageFragment
import com.talnemex.tv5.utils.UrlContentHelper
import com.talnemex.utils.LogTv
import com.talnemex.utils.TvLocalBroadcastManager

class FragmentWebView : BasePageFragment(), ActivityMainBase.OnBackPressedListener {
    /**
     * Address taken from arguments, empty when no "url" argument was given; it is also used in the
     * analytics names.
     */
    private var startedUrl: String = ""

    private fun showLoading(enable: Boolean) {
        if (view != null) {
            val loading = view!!.findViewById<ProgressBar>(R.id.loading)
            loading.visibility = if (enable) View.VISIBLE else View.INVISIBLE
            val webView = view!!.findViewById<WebView>(R.id.webView)
            // The spinner and the WebView swap visibility, so exactly one of them is shown while
            // the view exists.
            webView.visibility = if (enable) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Returns true after stepping back in page history, consuming the press; it returns false when
     * there is no earlier page or no view, so the activity handles the press.
     */
    override fun onBackPressed(): Boolean {
        val view = view
        if (view != null) {
            val webView = view.findViewById<WebView>(R.id.webView)
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startedUrl = arguments?.getString("url") ?: ""
        mUseActionbarOverlay = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The screen name is "webview/" followed by the full started address.
        Analytics.sendView("webview/%s".format(startedUrl))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLoading(true)

        val webView = view.findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.setBackgroundColor(0)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Uses the loaded page's title as the screen title.
                activity?.setTitle(view.title)
                showLoading(false)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                try {
                    if (url != null) {
                        var handled = false
                        if (url.startsWith("intent")) {
                            // parseUri throws on a malformed link; the catch below logs it and
                            // falls back to the default handling.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing the component and selector and adding BROWSABLE means the
                            // intent resolves only through matching browsable activities, not
                            // through a class named in the link.
                            intent.component = null
                            intent.selector = null
                            val packageManager = activity?.packageManager
                            if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                                intent.putExtra("intent_extras", bundleOf("PRESERVE_STACK" to true))
                                startActivity(intent)
                            }
                            // Intent links count as handled even when no activity matched, so the
                            // WebView never tries to load them as pages.
                            handled = true
                        } else {
                            // Other links count as handled only when the helper reports that it
                            // launched them; otherwise false lets the WebView load them.
                            handled = activity?.let { UrlContentHelper.launchDeeplinkIfPossible(it, url) } == true
                        }

                        return handled
                    }
                } catch (e: Exception) {
                    LogTv.d(this, e)
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        Analytics.sendAction("webview", "opened", startedUrl, 0L)
        // When no activity is attached, let yields null, the comparison with false fails and the
        // page is not loaded.
        if (activity?.let { UrlContentHelper.launchDeeplinkIfPossible(it, startedUrl) } == false) {
            webView.loadUrl(startedUrl)
        }
    }

    companion object {
        @JvmStatic
        fun show(url: String) {
            // Puts the address under the "url" key, the same key onCreate reads from its
            // arguments.
            TvLocalBroadcastManager.getInstance().sendBroadcast(Intent("web_view").apply {
                putExtras(bundleOf("url" to url))
            })
        }
    }
}
