/*
 * Shows a feedback web form and ties each submitted report to a log broadcast. When the view is
 * created, the spinner is shown and the current user is fetched through the loader. Once that
 * stream completes, the form address is built from configuration with app details, the user's
 * msisdn and a fresh random hash, and then loaded into the WebView. The WebView client hides the
 * spinner only when the form page itself finishes. When the page navigates to a sent-ticket
 * address, it broadcasts the current hash, makes a new one and reloads the form.
 */
package com.talnemex.tv5.cattani.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.talnemex.libapplication.common.ApplicationInfoHelper
import com.talnemex.tv5.cattani.ApplicationCattani
import com.talnemex.tv5.cattani.ConfigManager
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.actions.Loaders
import com.talnemex.tv5.cattani.data.User
import com.talnemex.tv5.fragment.BasePageFragment
import com.talnemex.utils.LogErrorSubscriber
import com.talnemex.utils.TvLocalBroadcastManager
import java.util.UUID

class FragmentFeedback : BasePageFragment() {

    /**
     * Address last loaded as the form; onPageFinished compares each finished page against its host
     * and path.
     */
    private var mUrl: String = ""
    /**
     * Random id that goes both into the rep_hash query parameter and into the value extra of the
     * log broadcast, so a report and its broadcast share one id; it is replaced after each sent
     * ticket.
     */
    private var mHash: String = ""
    private var mUser: User? = null

    init {
        mUseActionbarOverlay = false
    }

    private fun loadUser() {
        subscribeTo(ApplicationCattani.getInstance().getBundleFromLoader(Loaders.USER_GET, null).subscribe(object : LogErrorSubscriber<Bundle>() {
            override fun onNext(bundle: Bundle?) {
                // Keeps only the last user emitted; a null bundle leaves it null, which later
                // gives an empty msisdn.
                mUser = if (bundle != null) bundle.getParcelable("item") else null
            }

            override fun onCompleted() {
                // Runs after the loader finishes whether or not a user arrived, so the form still
                // loads without one.
                val feedbackUrlBase = ConfigManager.getInstance().getConfig().getFeedbackUrl()
                // Without a configured address there is nothing to show, so the page is left
                // through a back press.
                if (feedbackUrlBase.isNullOrEmpty()) {
                    if (activity != null) {
                        activity!!.onBackPressed()
                    }
                    return
                }

                mHash = UUID.randomUUID().toString()

                mUrl = buildFeedbackUrl(feedbackUrlBase!!, mHash, mUser?.msisdn ?: "")
                if (view != null) {
                    val webView = view!!.findViewById<WebView>(R.id.webView)
                    // Loads only while the view still exists; if the view was destroyed before the
                    // loader completed, nothing is loaded.
                    webView?.loadUrl(mUrl)
                }
            }
        }))
    }

    private fun showLoading(enable: Boolean) {
        if (view != null) {
            val loading = view!!.findViewById<ProgressBar>(R.id.loading)
            // INVISIBLE rather than GONE keeps each view's layout space, so swapping them does not
            // move the layout.
            loading.visibility = if (enable) View.VISIBLE else View.INVISIBLE
            val webView = view!!.findViewById<WebView>(R.id.webView)
            webView.visibility = if (enable) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Appends six query parameters to the base address in a fixed order: language, storefront,
     * version, rep_hash, platform and msisdn, with each value encoded by the Uri builder. With no
     * user, msisdn is still added with an empty value.
     */
    fun buildFeedbackUrl(feedbackUrlBase: String, hash: String, msisdn: String): String {

        val context = ApplicationCattani.getInstance()
        return Uri.parse(feedbackUrlBase)
                .buildUpon()
                .appendQueryParameter(LANGUAGE, ApplicationInfoHelper.getLanguage(context))
                .appendQueryParameter(STOREFRONT, context.storeFront)
                .appendQueryParameter(VERSION, context.appVersion)
                .appendQueryParameter(REP_HASH, hash)
                .appendQueryParameter(PLATFORM, ApplicationInfoHelper.getPlatform(context))
                .appendQueryParameter(MSISDN, msisdn)
                .build()
                .toString()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            activity!!.setTitle(R.string.feedback)
        }
        showLoading(true)

        // The form address is known only after the user stream completes, so the spinner stays up
        // until then.
        loadUser()

        val webView = view.findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Color 0 is fully transparent, so the fragment's own background shows behind the page.
        webView.setBackgroundColor(0)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {

                val requestedUrl = Uri.parse(url)
                val uphillUri = Uri.parse(mUrl)
                // Pages on another host or path, such as pages reached from the form, leave the
                // spinner up; only the form page hides it, whatever its query.
                if (!TextUtils.equals(uphillUri.host, requestedUrl.host)) {
                    return
                }

                if (!TextUtils.equals(uphillUri.path, requestedUrl.path)) {
                    return
                }

                showLoading(false)
            }

            @SuppressLint("AddJavascriptInterface")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The ticket page was reached: pass the current hash on and start a new one
                if (url != null && url.contains(URL_PATTERN)) {
                    // Local broadcast that carries the hash of the report just sent in its "value"
                    // extra.
                    val intent = Intent(".handle_send_log")
                    intent.putExtra("value", mHash)
                    TvLocalBroadcastManager.getInstance().sendBroadcast(intent)
                    mHash = UUID.randomUUID().toString()
                    // The form is loaded again so the next report carries the new hash
                    val feedbackUrlBase = ConfigManager.getInstance().getConfig().getFeedbackUrl()
                    if (!feedbackUrlBase.isNullOrEmpty()) {
                        mUrl = buildFeedbackUrl(feedbackUrlBase!!, mHash, mUser?.msisdn ?: "")
                        view?.loadUrl(mUrl)
                    }
                    // Returning true keeps the WebView from opening the ticket address itself; all
                    // other URLs return false and load normally.
                    return true
                }
                return false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    companion object {

        /**
         * Substring that marks the sent-ticket page in shouldOverrideUrlLoading.
         */
        private val URL_PATTERN = "/bug/sent/ticket/"

        private val MSISDN = "msisdn"
        private val LANGUAGE = "language"
        private val STOREFRONT = "storefront"
        private val REP_HASH = "rep_hash"
        private val VERSION = "version"
        private val PLATFORM = "platform"

        @JvmStatic
        fun show() {
            // Only sends a local broadcast; it does not create the fragment itself.
            val intentFeedback = Intent("action_feedback")
            TvLocalBroadcastManager.getInstance().sendBroadcast(intentFeedback)
        }
    }

}
