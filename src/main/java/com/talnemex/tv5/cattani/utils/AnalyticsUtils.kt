/*
 * Formats and sends analytics events for content views, subscriptions, rentals, banners and deep
 * links through the shared Analytics client. Labels join fields with slashes, and content names
 * may end with a content provider name in parentheses, looked up from the configuration. The
 * deep-link scheme and web host are read from app resources when the object is first used, so the
 * application instance must already exist by then.
 */
package com.talnemex.tv5.cattani.utils

import android.net.Uri
import android.text.TextUtils

import com.talnemex.baselib.mediacontent.IBase
import com.talnemex.kotlin.extensions.rx.subscribeBy
import com.talnemex.libcommonutils.Analytics
import com.talnemex.tv5.cattani.ApplicationCattani
import com.talnemex.tv5.cattani.AuthManager
import com.talnemex.tv5.cattani.ConfigManager
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.actions.Loaders
import com.talnemex.tv5.cattani.data.Banner
import com.talnemex.tv5.cattani.data.BaseDataRated
import com.talnemex.tv5.cattani.data.ContentProvider
import com.talnemex.tv5.cattani.data.Episode
import com.talnemex.tv5.cattani.data.Movie
import com.talnemex.tv5.cattani.data.Plan
import com.talnemex.tv5.cattani.data.Rent
import com.talnemex.tv5.cattani.data.Season
import com.talnemex.tv5.cattani.data.Series
import com.talnemex.tv5.cattani.data.User
import com.talnemex.tv5.cattani.mvp.items.PageItem

object AnalyticsUtils {
    const val MAIN = "main"
    const val MAIN_MENU = "main_menu"
    const val CHANNELS = "channels"
    const val FAVORITES = "favorites"
    const val SEARCH = "search"
    const val PROFILE = "profile"
    const val PROMOCODES = "promocodes"
    const val SETTINGS = "settings"
    const val HELP = "help"
    const val ERROR = "error"
    const val CONFIRM = "confirm"

    const val REFERRER = "REFERRER"

    /**
     * Maps a content type code to its analytics category; series are reported as "serial", and any
     * other code gives null, which makes sendAnalyticsView skip the view.
     */
    @JvmStatic
    fun convertTypeToString(type: Int): String? {
        return when (type) {
            IBase.TYPE_CHANNEL -> "channel"
            IBase.TYPE_MOVIE -> "movie"
            IBase.TYPE_SERIES -> "serial"
            IBase.TYPE_EVENT -> "event"
            else -> null
        }
    }

    private val DEEPLINK_SCHEME = ApplicationCattani.getInstance().getString(R.string.deeplink_scheme)
    private val DEEPLINK_WEB_HOST = ApplicationCattani.getInstance().getString(R.string.deeplink_web_host)

    @JvmStatic
    fun convertPageToReferrer(page: String): String? = when (page) {
        AnalyticsUtils.FAVORITES -> "favorites"
        else -> page
    }

    /**
     * Menu items with a known action get a fixed analytics name; any other item is reported by its
     * id.
     */
    @JvmStatic
    fun convertPageToActionForMenu(page: PageItem): String? = when (page.action) {
        "favorites" -> "favorites"
        "action_promo_code" -> "promocodes"
        "action_show_settings" -> "settings"
        "action_faq" -> "help"
        else -> page.id
    }

    /**
     * When authorized, the user is loaded asynchronously and the id is set only once a user with a
     * non-null id arrives; otherwise the id is cleared at once.
     */
    @JvmStatic
    fun updateUserId() {
        val authManager = AuthManager.getInstance()
        when {
            // 37 is the user loader id
            authManager.isAuthorized -> ApplicationCattani
                    .getInstance()
                    .getBundleFromLoader(Loaders.USER_GET, null)
                    .subscribeBy { bundle ->
                        val user = bundle?.getParcelable<User>("item")
                        val userId = user?.id
                        if (userId != null) {
                            Analytics.setUserId(userId)
                        }
                    }
            else -> Analytics.setUserId(null)
        }
    }

    @JvmStatic
    fun sendReferrerOpenedPlayer(referrer: String?, label: String?) {
        // With a null label nothing is sent; a null or blank referrer falls back to the category
        // "from".
        if (label != null) {
            val referrerFrom = if (referrer == null || referrer.isBlank()) "from" else referrer
            Analytics.sendAction(referrerFrom, "opened", label, 0)
        }
    }

    /**
     * Each plan event uses category "subscription", the plan label and the plan amount as the
     * value; a null plan sends nothing.
     */
    @JvmStatic
    fun sendUnsubscribeDialogOpened(plan: Plan?) {
        plan?.let {
            Analytics.sendAction("subscription", "cancel", getLabel(plan), plan.amount.toLong())
        }
    }

    /**
     * With the default empty label the action becomes "button/buy/", keeping the trailing slash.
     */
    @JvmStatic
    @JvmOverloads
    fun sendBuySubscriptionClick(plan: Plan?, label: String = "") {
        plan?.let {
            Analytics.sendAction("subscription", "button/buy/$label", getLabel(plan), plan.amount.toLong())
        }
    }

    @JvmStatic
    fun sendPlanAction(plan: Plan?, action: String) {
        plan?.let {
            Analytics.sendAction("subscription", action, getLabel(plan), plan.amount.toLong())
        }
    }

    /**
     * For example, a banner named Promo whose action has resource "movie" and id 5 gives
     * "movie/5(Promo)".
     */
    @JvmStatic
    fun getBannerLabel(banner: Banner?): String? =
            banner?.let { "${banner.action.resource}/${banner.action.actionId}(${banner.name})" }

    /**
     * Null title or deeplink become empty, so both null gives "url/()".
     */
    @JvmStatic
    fun getBannerLabelDeeplink(title: String?, deeplink: String?): String? =
            "url/${deeplink ?: ""}(${title ?: ""})"

    @JvmStatic
    fun sendRentPaymentVariant(rent: Rent?, paymentMethod: String) {
        rent?.let {
            Analytics.sendAction(rent.kind, "button/payment_variant", getLabel(rent, paymentMethod), rent.amount.toLong())
        }
    }

    @JvmStatic
    fun sendRentPaymentAction(rent: Rent?, paymentMethod: String, action: String) {
        rent?.let {
            Analytics.sendAction("movie", action, getLabel(rent, paymentMethod), rent.amount.toLong())
        }
    }

    @JvmStatic
    fun sendAnalyticsView(item: IBase?) {
        if (item == null) {
            return
        }
        // describeContents supplies the type code here.
        val contentType = item.describeContents()
        val type = convertTypeToString(contentType)

        // For example, a movie named Film from provider P is sent as "movie/Film(P)".
        if (!TextUtils.isEmpty(item.name) && !TextUtils.isEmpty(type)) {
            Analytics.sendView(String.format("%s/%s", type, getContentName(item)))
        }
    }

    private fun getLabel(rent: Rent, paymentMethod: String): String {
        val title = rent.name
        val quality = rent.contentQuality
        return "$title/$quality/$paymentMethod"
    }

    private fun getLabel(plan: Plan): String {
        val label = plan.name
        val subsCount = plan.intervalCount
        val planType = plan.type
        return "$label/$subsCount/$planType"
    }

    private fun getContentProvider(item: BaseDataRated): ContentProvider? {
        return if (item.contentProviderId.isNullOrBlank()) null else ConfigManager.getInstance().getContentProvider(item.contentProviderId)
    }

    private fun getContentProviderPart(item: BaseDataRated?): String {
        // Returns "(name)" for a provider with a non-blank name, and an empty string otherwise,
        // including for a null item or a blank provider id.
        return item?.let { getContentProvider(it) }?.name?.takeIf { it.isNotBlank() }?.let { "($it)" } ?: ""
    }

    @JvmStatic
    fun getContentName(item: IBase?): String? {
        if (item == null) {
            return null
        }
        // Only Movie, Series and Episode get the provider suffix; other items use the bare name.
        return if (item is BaseDataRated) {
            val contentProviderPart = getContentProviderPart(item)
            when (item) {
                is Movie, is Series -> "${item.name}$contentProviderPart"
                is Episode -> {
                    // An episode named Pilot in season 1 of Show with provider P gives
                    // "Show/1/Pilot(P)".
                    val series = item.series
                    "${series.name}/${item.seasonNumber}/${item.name}$contentProviderPart"
                }
                else -> item.name
            }
        } else {
            item.name
        }
    }

    /**
     * Same format as the episode case above, but the provider suffix comes from the series; any
     * null argument returns null.
     */
    @JvmStatic
    fun getContentName(series: Series?, season: Season?, episode: Episode?): String? {
        if (series == null || episode == null || season == null) {
            return null
        }
        return "${series.name}/${season.number}/${episode.name}${getContentProviderPart(series)}"
    }

    /**
     * Only links on the web deep-link host or in the app's deep-link scheme are sent, with one
     * trailing slash removed: "<scheme>://movie/5/" has scheme-specific part "//movie/5/", which
     * becomes "/movie/5/" and is sent as "/movie/5".
     */
    @JvmStatic
    fun sendEventWithAppUri(category: String, action: String, uri: Uri) {
        when (uri.scheme) {
            "http", "https" -> if (uri.authority == DEEPLINK_WEB_HOST) uri.encodedPath else null
            DEEPLINK_SCHEME -> uri.encodedSchemeSpecificPart.replace("//", "/")
            else -> null
        }?.let { path ->
            Analytics.sendAction(category, action, path.removeSuffix("/"), 0L)
        }
    }

}
