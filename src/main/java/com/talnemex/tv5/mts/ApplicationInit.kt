/*
 * Configures startup for this app flavour on top of the base ApplicationInit. It hooks network
 * status reporting, analytics user-id refresh on auth changes and token expiry on user inactivity.
 * It maps action tags to fragments and activities in PageManager, registers local broadcast
 * receivers, and builds a deeplink table that turns URL paths into local broadcasts carrying the
 * parsed bundle. Deeplink routes, receivers and pages are tied together only by matching action
 * strings, so renaming a tag in one place means renaming it in the others. Broadcasts that open
 * content pass through AgeRestrictionCheckReceiver, which can hold them back behind an adults
 * dialog and replay them after acceptance.
 */
package com.talnemex.tv5.mts

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.talnemex.baselib.app.LastActivityFoundCallback
import com.talnemex.baselib.parcelables.ParcelableCollection
import com.talnemex.baselib.recievers.BaseReciever
import com.talnemex.deeplink.DeeplinkBase
import com.talnemex.libcommonutils.managers.ConnectionManager
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.cattani.actions.ShowPage
import com.talnemex.tv5.cattani.auth.AuthProvider
import com.talnemex.tv5.cattani.auth.IAuthStateChangeListener
import com.talnemex.tv5.cattani.auth.ProfileManager
import com.talnemex.tv5.cattani.auth.UserAuthProvider
import com.talnemex.tv5.cattani.data.IContent
import com.talnemex.tv5.cattani.dialog.DialogAdults
import com.talnemex.tv5.cattani.dialog.DialogPromoCode
import com.talnemex.tv5.cattani.dialog.LoginFullscreen
import com.talnemex.tv5.cattani.dialog.UserMessageReceiverCattani
import com.talnemex.tv5.cattani.fragments.FragmentCastDetails
import com.talnemex.tv5.cattani.fragments.FragmentChannel
import com.talnemex.tv5.cattani.fragments.FragmentCollectionItems
import com.talnemex.tv5.cattani.fragments.FragmentDetails
import com.talnemex.tv5.cattani.fragments.FragmentEpg
import com.talnemex.tv5.cattani.fragments.FragmentFaq
import com.talnemex.tv5.cattani.fragments.FragmentFeedback
import com.talnemex.tv5.cattani.fragments.FragmentImportPurchases
import com.talnemex.tv5.cattani.fragments.FragmentIntegration
import com.talnemex.tv5.cattani.fragments.FragmentLoading
import com.talnemex.tv5.cattani.fragments.FragmentManageCards
import com.talnemex.tv5.cattani.fragments.FragmentParentalControlSelection
import com.talnemex.tv5.cattani.fragments.FragmentPaymentCards
import com.talnemex.tv5.cattani.fragments.FragmentPaymentMethods
import com.talnemex.tv5.cattani.fragments.FragmentPaymentNewCard
import com.talnemex.tv5.cattani.fragments.FragmentPaymentOperators
import com.talnemex.tv5.cattani.fragments.FragmentPaymentSms
import com.talnemex.tv5.cattani.fragments.FragmentPlanDetails
import com.talnemex.tv5.cattani.fragments.FragmentPlansByContent
import com.talnemex.tv5.cattani.fragments.FragmentProfile
import com.talnemex.tv5.cattani.fragments.FragmentProfileDetails
import com.talnemex.tv5.cattani.fragments.FragmentProfiles
import com.talnemex.tv5.cattani.fragments.FragmentPurchases
import com.talnemex.tv5.cattani.fragments.FragmentSearch
import com.talnemex.tv5.cattani.fragments.FragmentSearchExtended
import com.talnemex.tv5.cattani.fragments.FragmentSeries
import com.talnemex.tv5.cattani.fragments.FragmentSettings
import com.talnemex.tv5.cattani.fragments.FragmentWebView
import com.talnemex.tv5.cattani.receivers.AdultsCheckReceiver
import com.talnemex.tv5.cattani.receivers.LoginBeforeActionReceiver
import com.talnemex.tv5.cattani.receivers.PinRequestReceiver
import com.talnemex.tv5.cattani.receivers.PlanDetailsLoginReceiver
import com.talnemex.tv5.cattani.receivers.ProfileLoginReceiver
import com.talnemex.tv5.cattani.utils.AnalyticsUtils
import com.talnemex.tv5.deeplink.Deeplink
import com.talnemex.tv5.mts.activity.ActivityPlayerTest
import com.talnemex.tv5.mts.fragment.FragmentPageWithPlayer
import com.talnemex.tv5.mts.mvp.fragment.FavoritesFragment
import com.talnemex.tv5.mts.mvp.fragment.SegmentFragment
import com.talnemex.tv5.mts.mvp.fragment.SegmentsListFragment
import com.talnemex.tv5.pages.PageManager
import com.talnemex.tv5.pages.PageStackManager
import com.talnemex.tv5.utils.NetworkDisconnectNotifier
import com.talnemex.utils.LogTv
import com.talnemex.utils.TvLocalBroadcastManager
import com.talnemex.utils.UserInactivityManager

/**
 * Subclass of the base ApplicationInit; each override calls the base version first except
 * initCustomNotificationReceiver, so base registrations come before the ones added here.
 */
class ApplicationInit : com.talnemex.tv5.cattani.ApplicationInit() {
    override fun init(application: TvApplication) {
        super.init(application)

        implementNetworkDisconnectCallback()
        // PROFILE_UPDATER is a single companion-object instance, so the same listener is added
        // every time init runs.
        UserAuthProvider.getInstance().addOnAuthStateChangeListener(PROFILE_UPDATER)
        // Both inactivity events go through the same path: the access token is expired first and
        // profile listeners are notified afterwards, so they see the expired state.
        UserInactivityManager.getInstance().setCallback(object : UserInactivityManager.InactivityCallback {
            override fun onUserInactive() {
                expireToken()
            }

            override fun onInactivityDetectedOnForeground() {
                expireToken()
            }

            private fun expireToken() {
                UserAuthProvider.getInstance().expireAccessToken()
                ProfileManager.getInstance().notifyProfileChanged()
            }
        })
    }

    override fun initActivities(application: TvApplication?) {
        super.initActivities(application)
        // Makes ActivityPlayerTest reachable under the "testPlayer" tag alongside the activities
        // the base class registers.
        PageManager.getInstance().registerActivity("testPlayer", ActivityPlayerTest::class.java)
    }

    override fun initCustomNotificationReceiver(context: Context, activityFoundCallback: LastActivityFoundCallback) {
        // super is not called here, so this method registers only UserMessageReceiverCattani, with
        // the value -20, for the base ACTION_CUSTOM_NOTIFICATION action.
        registerReciever(TvLocalBroadcastManager.getInstance(), UserMessageReceiverCattani(context, activityFoundCallback), -20, com.talnemex.tv5.app.ApplicationInit.ACTION_CUSTOM_NOTIFICATION)
    }

    override fun initLaunchers(activityFoundCallback: LastActivityFoundCallback, localBroadcastManager: TvLocalBroadcastManager) {
        super.initLaunchers(activityFoundCallback, localBroadcastManager)
        // ProfileLoginReceiver and PlanDetailsLoginReceiver receive the actions sent by the
        // "profile" and "plan/{id}" deeplinks. Note that "action_plan_details_action" differs from
        // the page tag "action_plan_details".
        localBroadcastManager.registerReceiver(ProfileLoginReceiver(), IntentFilter(ShowPage.PROFILE_ACTION), 3)
        localBroadcastManager.registerReceiver(PlanDetailsLoginReceiver(), IntentFilter("action_plan_details_action"), 3)
        // PinRequestReceiver is given a newly created LastActivityFoundCallback rather than the
        // activityFoundCallback parameter, and no numeric argument is passed.
        localBroadcastManager.registerReceiver(PinRequestReceiver(LastActivityFoundCallback()), IntentFilter("action_parental_control_pin_request"))
    }

    override fun initPageReceivers(context: Context, localBroadcastManager: TvLocalBroadcastManager, activityFoundCallback: LastActivityFoundCallback) {
        super.initPageReceivers(context, localBroadcastManager, activityFoundCallback)
        // "action_promo_code" is also the tag under which DialogPromoCode is registered in
        // initPages, so this receiver sees every promo-code page request.
        registerReciever(localBroadcastManager, LoginBeforeActionReceiver(), 20, "action_promo_code")
        // The two age-related receivers share four actions and are registered with 20 and 19. Only
        // AdultsCheckReceiver also listens to "player_item_selected".
        registerReciever(localBroadcastManager, AdultsCheckReceiver(), 20,
                "player_item_selected", "fr_tag_player_with_details", "action_movie_details",
                "action_show_series", "action_show_collection")
        registerReciever(localBroadcastManager, AgeRestrictionCheckReceiver(activityFoundCallback), 19,
                "fr_tag_player_with_details", "action_movie_details", "action_show_series",
                "action_show_collection")
    }

    override fun initPages(application: TvApplication) {
        super.initPages(application)

        val pageManager = PageManager.getInstance()
        // The start page is an action tag rather than a fragment; it is registered as an action
        // just below and is also the deeplink default target.
        pageManager.setStartPage("load_main_page")
        registerAction("load_main_page")
        registerAction("load_page_by_id")
        // FragmentLoading, not a content fragment, is what "main_page" opens.
        registerMainPage(FragmentLoading::class.java, "main_page")
        registerMainPage(SegmentsListFragment::class.java, "segments")
        registerMainPage(FavoritesFragment::class.java, "favorites")
        registerMainPage(FragmentSettings::class.java, "action_show_settings")
        registerMainPage(DialogPromoCode::class.java, "action_promo_code")
        registerMainPage(FragmentFaq::class.java, "action_faq")
        registerMainPage(FragmentWebView::class.java, "menu_page_web_view")
        // SegmentFragment is registered twice, as the main page "single_segment" and the details
        // page "segment_items". The "segment/{segment_id}" deeplink targets the details variant.
        registerMainPage(SegmentFragment::class.java, "single_segment")
        //Players
        registerPlayerPage(FragmentPageWithPlayer::class.java, "fr_tag_player_with_details")
        // The test player uses the same fragment class as the real player page, but it is
        // registered through the test-specific helper.
        registerTestPlayerPage(FragmentPageWithPlayer::class.java, "test_player")

        //Details
        registerDetailsPage(FragmentProfile::class.java, "action_show_profile")
        registerDetailsPage(FragmentPlanDetails::class.java, "action_plan_details")
        registerDetailsPage(FragmentSeries::class.java, "action_show_series")
        registerDetailsPage(SegmentFragment::class.java, "segment_items")
        registerDetailsPage(FragmentCollectionItems::class.java, "action_show_collection")
        registerDetailsPage(FragmentChannel::class.java, "action_channel_details")
        registerDetailsPage(FragmentDetails::class.java, "action_movie_details")
        // Movies and episodes share FragmentDetails and are told apart only by the action tag.
        registerDetailsPage(FragmentDetails::class.java, "action_episode_details")
        registerDetailsPage(FragmentPurchases::class.java, "action_show_purchases")
        registerDetailsPage(FragmentSearch::class.java, "action_search_result", true)
        registerDetailsPage(LoginFullscreen::class.java, "action_show_login")
        registerDetailsPage(FragmentSearchExtended::class.java, "action_search_result_extended")
        registerDetailsPage(FragmentCastDetails::class.java, "action_show_cast_details")
        registerDetailsPage(FragmentManageCards::class.java, "manage_cards")
        registerDetailsPage(FragmentEpg::class.java, "action_epg")
        registerDetailsPage(FragmentProfiles::class.java, "profiles")
        registerDetailsPage(FragmentProfileDetails::class.java, "profile_details")
        registerDetailsPage(FragmentParentalControlSelection::class.java, "parental_control_selection")

        //Payments
        registerPurchasePage(FragmentIntegration::class.java, "action_integration")
        registerPurchasePage(FragmentPlansByContent::class.java, "action_plans_for_content")
        registerPurchasePage(FragmentPaymentMethods::class.java, "action_payment_methods")
        registerPurchasePage(FragmentPaymentOperators::class.java, "action_payment_operators")
        registerPurchasePage(FragmentPaymentSms::class.java, "action_payment_sms")
        registerPurchasePage(FragmentPaymentCards::class.java, "action_payment_cards")
        registerPurchasePage(FragmentPaymentNewCard::class.java, "action_payment_new_card")
        registerPurchasePage(FragmentImportPurchases::class.java, "import_purchases")

        //Web views
        registerWebViewActivity(FragmentWebView::class.java, "web_view")
        registerWebViewActivity(FragmentFeedback::class.java, "action_feedback")

        // The default action and "home" both broadcast "load_main_page". Every path into a single
        // channel, movie or episode broadcasts "fr_tag_player_with_details", which both age-check
        // receivers listen to, so deep-linked content is age-checked like in-app navigation. The
        // "/play" variants differ only by force_start=true in their fixed bundle. For example,
        // "movie/{id}/play" adds type=movie and force_start=true, while "movie/{id}" adds only
        // type=movie. Paths such as "serial/{id}" and "serial/{serial_id}/{season_id}/{id}" are
        // separate patterns leading to different actions.
        Deeplink.setDefaultAction(createBroadcastRoute { Intent("load_main_page").putExtras(it) })
                .addPage("home", createBroadcastRoute { Intent("load_main_page").putExtras(it) })
                .addPage("channels", id("channels"), createBroadcastRoute { Intent("load_page_by_id").putExtras(it) })
                .addPage("movies", id("movies"), createBroadcastRoute { Intent("load_page_by_id").putExtras(it) })
                .addPage("kids", id("kids"), createBroadcastRoute { Intent("load_page_by_id").putExtras(it) })
                .addPage("series", id("series"), createBroadcastRoute { Intent("load_page_by_id").putExtras(it) })
                .addPage("channel/{id}", type("channel"), createBroadcastRoute { Intent("fr_tag_player_with_details").putExtras(it) })
                .addPage("movie/{id}", type("movie"), createBroadcastRoute { Intent("fr_tag_player_with_details").putExtras(it) })
                .addPage("serial/{serial_id}/{season_id}/{id}", type("episode"), createBroadcastRoute { Intent("fr_tag_player_with_details").putExtras(it) })
                .addPage("channel/{id}/play", typeWithAutoplay("channel"), createBroadcastRoute { Intent("fr_tag_player_with_details").putExtras(it) })
                .addPage("movie/{id}/play", typeWithAutoplay("movie"), createBroadcastRoute { Intent("fr_tag_player_with_details").putExtras(it) })
                .addPage("serial/{serial_id}/{season_id}/{id}/play", typeWithAutoplay("episode"), createBroadcastRoute { Intent("fr_tag_player_with_details").putExtras(it) })
                .addPage("serial/{id}", createBroadcastRoute { Intent("action_show_series").putExtras(it) })
                .addPage("serial/{id}/{season}", createBroadcastRoute { Intent("action_show_series").putExtras(it) })
                .addPage("series/{id}", createBroadcastRoute { Intent("action_show_collection").putExtras(it) })
                .addPage("movies/{id}", createBroadcastRoute { Intent("action_show_collection").putExtras(it) })
                .addPage("kids/{id}", createBroadcastRoute { Intent("action_show_collection").putExtras(it) })
                .addPage("epg", createBroadcastRoute { Intent("action_epg").putExtras(it) })
                .addPage("epg/{collection_id}", createBroadcastRoute { Intent("action_epg").putExtras(it) })
                .addPage("plan/{id}", createBroadcastRoute { Intent("action_plan_details_action").putExtras(it) })
                .addPage("profile", createBroadcastRoute { Intent(ShowPage.PROFILE_ACTION).putExtras(it) })
                .addPage("pages/{id}", createBroadcastRoute { Intent("load_page_by_id").putExtras(it) })
                .addPage("segment/{segment_id}", createBroadcastRoute { Intent("segment_items").putExtras(it) })
                .setLaunchListener(DeeplinkListener())
    }

    /**
     * Player pages go into the "fragment_player" container instead of the one used by main and
     * details pages, and their tag gets stack level 1 in PageStackManager.
     */
    private fun registerPlayerPage(page: Class<out Fragment>, pageTag: String) {
        val pageManager = PageManager.getInstance()
        pageManager.registerPage(pageTag, "fragment_player", page)
        val pageStackManager = PageStackManager.getInstance()
        pageStackManager.setStackLevel(pageTag, 1)
    }

    /**
     * The notifier is registered for status changes and also called once manually. Handler() binds
     * to the calling thread's Looper, so the call runs on that thread 3000 ms later with whatever
     * status ConnectionManager reports at that moment.
     */
    private fun implementNetworkDisconnectCallback() {
        val callback = NetworkDisconnectNotifier()
        ConnectionManager.getInstance().addCallback(callback)
        // Call callback to handle connection status after application start
        Handler().postDelayed(
                { callback.onConnectionStatusChanged(ConnectionManager.getInstance().status) },
                3000)
    }

    companion object {
        /**
         * Refreshes the analytics user id on every auth state change, whatever the provider or the
         * new state.
         */
        private val PROFILE_UPDATER = object : IAuthStateChangeListener {
            override fun onAuthStateChange(provider: AuthProvider?) {
                AnalyticsUtils.updateUserId()
            }
        }

        /**
         * Wraps an intent builder so that the intent is built only when a deeplink fires, from the
         * bundle parsed at that time. The resulting route sends it through the manager it is
         * handed.
         */
        private fun createBroadcastRoute(buildIntent: (Bundle) -> Intent): ((TvLocalBroadcastManager, Bundle) -> Unit) {
            return { broadcastManager, data ->
                broadcastManager.sendBroadcast(buildIntent(data))
            }
        }

        /**
         * Each call returns a new Bundle, so the bundles of different routes never share state.
         * typeWithAutoplay mutates its own fresh type bundle.
         */
        private fun id(id: String) = Bundle().apply { putString("id", id) }
        private fun type(value: String) = Bundle().apply { putString("type", value) }
        private fun typeWithAutoplay(value: String) = type(value).apply {
            putBoolean("force_start", true)
        }
    }

    /**
     * Intercepts content-opening broadcasts and asks for adults confirmation when the content has
     * an age limit and adults content has not been accepted yet. It does nothing when no activity
     * has been recorded as last started.
     */
    private class AgeRestrictionCheckReceiver(private val lastActivity: LastActivityFoundCallback) : BaseReciever() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!DialogAdults.isAdultsContentAccepted() && !lastActivity.isEmpty) {
                // Senders can set this extra to bypass the check, which is useful when replaying a
                // request that was already confirmed.
                if (intent.getBooleanExtra("skip_age_restriction_check", false)) return
                if (!hasRestrictions(intent)) return

                // If no FragmentActivity is found, the dialog cannot be shown and the intent is
                // left untouched.
                val fragmentActivity = lastActivity.getLastStartedActivity(FragmentActivity::class.java)
                if (fragmentActivity != null) {
                    // The copy is taken before the action is blanked below, so the replayed
                    // broadcast keeps the original action and extras.
                    val copyIntent = Intent(intent)

                    // Acceptance is read again when the button is clicked. The copy is re-sent
                    // only if the user actually accepted, and nothing is sent on refusal.
                    val dialog = DialogAdults.newInstance(DialogInterface.OnClickListener { _, i ->
                        if (DialogAdults.isAdultsContentAccepted()) {
                            sendLocalBroadcast(copyIntent)
                        }
                    })
                    dialog.show(fragmentActivity.supportFragmentManager, "adults_dialog")
                    // Blanks the action on the received Intent object itself, so it no longer
                    // carries the page action. Only the copy kept for the replay does.
                    intent.action = ""
                }
            }
        }

        /**
         * Finds the content from the "item" extra, or else from "items" at index "selected"
         * (default 0), and reports whether its required age is above zero.
         */
        private fun hasRestrictions(intent: Intent): Boolean {
            var content: IContent? = null
            try {
                content = intent.getParcelableExtra<Parcelable>("item") as IContent?

                if (content == null) {
                    val list = ParcelableCollection.getParcelableArrayList<Parcelable>(intent, "items")
                    if (list != null && list.isNotEmpty()) {
                        val selected = intent.getIntExtra("selected", 0)
                        // An out-of-range index leaves content null. For example, with 3 items and
                        // selected=5, the code falls back to "required_age".
                        if (selected in 0..(list.size - 1)) {
                            content = list[selected] as IContent
                        }
                    }
                }
            } catch (throwable: Throwable) {
                LogTv.e(this, throwable)
            }
            // The "required_age" extra is also used when content exists but has no ageRestriction.
            // For example, an item with age 18 returns true, and no item with no extra gives 0,
            // which returns false.
            val age: Int = content?.ageRestriction?.age ?: intent.getIntExtra("required_age", 0)

            return age > 0
        }
    }

    /**
     * Reports each launched deeplink URL to analytics as the "deeplink"/"opened" action with value
     * 0, passing a null URL through unchanged.
     */
    private class DeeplinkListener : DeeplinkBase.LaunchListener {
        override fun onLaunch(url: String?) {
            com.talnemex.libcommonutils.Analytics.sendAction("deeplink", "opened", url, 0L)
        }
    }
}
