/*
 * Extends the base app initializer for this app by overriding its setup hooks; each override runs
 * the superclass version first and then adds its own registrations. initActivities maps host names
 * such as "main", "details" and "purchase" to activity classes in the PageManager singleton,
 * choosing landscape or portrait classes by a tablet check. The register*Page helpers then attach
 * fragment pages to those same host names. initLoaders binds each Loaders key to a loader creator
 * on the TvApplication. init points AuthManager at getAuthProvider() and registers local broadcast
 * receivers that share one LastActivityFoundCallback.
 */
package com.talnemex.tv5.cattani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.activity.ActivityDetailsLand;
import com.talnemex.tv5.activity.ActivityDetailsPort;
import com.talnemex.tv5.activity.ActivityMainPlayerLand;
import com.talnemex.tv5.activity.ActivityMainPlayerPort;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.actions.ShowPage;
import com.talnemex.tv5.cattani.activity.ActivityMainLand;
import com.talnemex.tv5.cattani.activity.ActivityMainPlayerLandCattani;
import com.talnemex.tv5.cattani.activity.ActivityMainPlayerPortCattani;
import com.talnemex.tv5.cattani.activity.ActivityMainPort;
import com.talnemex.tv5.cattani.activity.ActivityPurchase;
import com.talnemex.tv5.cattani.activity.WebViewActivity;
import com.talnemex.tv5.cattani.auth.AuthProvider;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.Account;
import com.talnemex.tv5.cattani.data.Device;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.data.VideoCollection;
import com.talnemex.tv5.cattani.fragments.FragmentLoading;
import com.talnemex.tv5.cattani.launchers.LauncherPurchaseActivity;
import com.talnemex.tv5.cattani.loaders.AddProfileLoaderCreator;
import com.talnemex.tv5.cattani.loaders.DeleteProfileLoaderCreator;
import com.talnemex.tv5.cattani.loaders.EditProfileLoaderCreator;
import com.talnemex.tv5.cattani.loaders.GetProfileLoaderCreator;
import com.talnemex.tv5.cattani.loaders.GetProfilesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.MqttLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.AccessTokenLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.AuthLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.BannersLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CardDeleteLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CardsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CastsByChannelLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CastsByProgramLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CastsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.ChannelsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CollectionItemsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CollectionsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.ContentItemLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CurrentCastsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.CurrentProfileLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.DeleteDeviceLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.EpisodeRentsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.EpisodesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.ExtraVideosLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.FavoritesAddLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.FavoritesCheckLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.FavoritesPositionsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.FavoritesRemoveLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.FavouritesByTypeLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.GenresLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.GetPasswordLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.LogoutLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.MsisdnLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.ParentalControlUpdateLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PasswordResetLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PaymentMessageLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PlanContentLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PlansForContentLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PlansLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.ProfileAccessLevelLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.ProgramLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PurchaseLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PurchasesGetByIdLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.PurchasesGetLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RatingAddLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RatingGetLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RecommendationsChannelsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RecommendationsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RecommendationsMoviesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RecommendationsSeriesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RegisterNewUserLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.RentsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SearchLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SeasonsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SimpleItemLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SimpleListLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SingleSeasonLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SingleSeriesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.StreamChromecastLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.StreamLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.StreamTypesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SubscribeByPromoCodeLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SubscribeLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.SubscriptionsGetByIdLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.UnsubscribeLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.UpdateProfileParentalControl;
import com.talnemex.tv5.cattani.loaders.creators.UserGetLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.UserPinLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.UserUpdateLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.VoteParamsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.WatchProgressLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.WatchedChannelsLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.WatchedEpisodesLoaderCreator;
import com.talnemex.tv5.cattani.loaders.creators.WatchedMoviesLoaderCreator;
import com.talnemex.tv5.cattani.receivers.BannerActionReciever;
import com.talnemex.tv5.cattani.receivers.ShareReceiver;
import com.talnemex.tv5.pages.PageManager;
import com.talnemex.tv5.pages.PageStackManager;
import com.talnemex.tv5.pages.PagesLauncherReceiver;
import com.talnemex.tv5.receivers.HandleWebTargetReciever;
import com.talnemex.tv5.receivers.SearchQueryReceiver;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

public class ApplicationInit extends com.talnemex.tv5.app.ApplicationInit {

    /**
     * Action string that initLaunchers filters on to send broadcasts to LauncherPurchaseActivity.
     * It holds the same "purchase" text used as the host name for ActivityPurchase in
     * initActivities and registerPurchasePage.
     */
    public final static String INTENT_LAUNCH_PURCHASE;

    // act() is called for its side effect; the action string itself stays the bare name
    static {
        act("purchase");
        INTENT_LAUNCH_PURCHASE = "purchase";
    }

    /**
     * Picks the provider that init installs into AuthManager, so every AuthManager call is
     * forwarded to the UserAuthProvider singleton. Because the method is protected, a subclass can
     * override it to supply a different AuthProvider without changing init.
     */
    protected AuthProvider getAuthProvider(){
        return UserAuthProvider.getInstance();
    }

    @Override
    protected BroadcastReceiver createContentPagesLauncher(final TvApplication appContext, final TvLocalBroadcastManager localBroadcastManager) {
        // Turns a generic content broadcast into a concrete page intent. The new intent is then
        // re-sent on the same local broadcast manager rather than started directly.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // All three extras are read as strings, and any of them may be absent.
                // ShowPage.createIntentForObject receives them as id, object type and parent id,
                // in that order.
                String object = intent.getStringExtra("object");
                Intent pageIntent = ShowPage.createIntentForObject(intent.getStringExtra("id"),
                        object, intent.getStringExtra("parent_id"));
                // A null result means ShowPage produced no page for this object, so the broadcast
                // is dropped without any message.
                if (pageIntent != null) {
                    localBroadcastManager.sendBroadcast(pageIntent);
                }
            }
        };
    }
    @Override
    protected void initActivities(TvApplication appContext) {
        super.initActivities(appContext);

        PageManager pageManager = PageManager.getInstance();
        // Picks the landscape or portrait activity set from DeviceType.calculate. On a tablet, for
        // example, "main" maps to ActivityMainLand and "details" maps to ActivityDetailsLand.
        if (DeviceType.calculate(appContext).isTablet()) {
            // When these flags are applied to a launch intent, CLEAR_TOP combined with SINGLE_TOP
            // reuses a running main activity and closes the activities above it, instead of
            // stacking a second copy.
            pageManager.registerActivity("main", ActivityMainLand.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pageManager.registerActivity("fragment_player", ActivityMainPlayerLand.class);
            pageManager.registerActivity("details", ActivityDetailsLand.class);
        } else {
            pageManager.registerActivity("main", ActivityMainPort.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pageManager.registerActivity("fragment_player", ActivityMainPlayerPort.class);
            pageManager.registerActivity("details", ActivityDetailsPort.class);
        }
        // Registers "fragment_player" a second time, now choosing the class from
        // appContext.isTablet() rather than DeviceType.calculate. Because this call runs after the
        // block above, the two checks can in principle disagree.
        if (appContext.isTablet()) {
            pageManager.registerActivity("fragment_player", ActivityMainPlayerLandCattani.class);
        } else {
            pageManager.registerActivity("fragment_player", ActivityMainPlayerPortCattani.class);
        }
        // These host names must match the strings passed to PageManager.registerPage in
        // registerWebViewActivity and registerPurchasePage further down. A page registered under
        // an unmatched name has no activity here.
        pageManager.registerActivity("web_view_activity", WebViewActivity.class);
        pageManager.registerActivity("purchase", ActivityPurchase.class);
    }

    @Override
    protected void initLaunchers(LastActivityFoundCallback lastActivityFoundCallback, TvLocalBroadcastManager tvLocalBroadcastManager) {
        super.initLaunchers(lastActivityFoundCallback, tvLocalBroadcastManager);
        // The launcher gets the same lastActivityFoundCallback that init creates. This lets it
        // open the purchase screen from whichever activity was last found.
        tvLocalBroadcastManager.registerReceiver(new LauncherPurchaseActivity(lastActivityFoundCallback), new IntentFilter(INTENT_LAUNCH_PURCHASE));
    }

    @Override
    protected void initLoaders(TvApplication appContext) {
        super.initLoaders(appContext);
        // Sets the analytics custom fields before any loader is registered, so they are in place
        // for later analytics calls. The keys "1" and "19" are passed through to Analytics as they
        // are.
        Bundle customFields = new Bundle();
        customFields.putString("1", "%GA_CLIENT_ID%");
        // Field 19 is the same text as field 1, followed by an underscore and the value of
        // Util.getUnixTimeStamp() read once at this point. Its value therefore stays fixed until
        // initLoaders runs again.
        customFields.putString("19", "%GA_CLIENT_ID%_" + Util.getUnixTimeStamp());
        Analytics.setCustomFields(customFields);

        // Each addLoader call binds one Loaders key to a creator. Code elsewhere that requests a
        // key gets the loader built by the creator registered for it here.
        appContext.addLoader(Loaders.CHANNELS, new ChannelsLoaderCreator());
        appContext.addLoader(Loaders.BANNERS, new BannersLoaderCreator());
        // SimpleListLoaderCreator covers list endpoints that need no custom creator. It takes the
        // element class, the string resource holding the API path, and a name string. FAVORITES,
        // FEATURED, PROMO, SUBSCRIPTIONS, DEVICES and GET_ACCOUNTS are all built this way.
        appContext.addLoader(Loaders.FAVORITES, new SimpleListLoaderCreator<IContent>(IContent.class, R.string.api_favorites, "favorites"));
        appContext.addLoader(Loaders.FAVORITES_BY_TYPE, new FavouritesByTypeLoaderCreator());
        appContext.addLoader(Loaders.FEATURED, new SimpleListLoaderCreator<IContent>(IContent.class, R.string.api_recommended, "recommendations"));
        appContext.addLoader(Loaders.PROMO, new SimpleListLoaderCreator<IContent>(IContent.class, R.string.api_promo, "promo"));
        appContext.addLoader(Loaders.CURRENT_CASTS, new CurrentCastsLoaderCreator());
        appContext.addLoader(Loaders.STREAM, new StreamLoaderCreator());
        appContext.addLoader(Loaders.SUBSCRIPTIONS, new SimpleListLoaderCreator<Subscription>(Subscription.class, R.string.api_subscriptions, "subscriptions"));
        appContext.addLoader(Loaders.PLANS, new PlansLoaderCreator());
        appContext.addLoader(Loaders.PLAN_CONTENT, new PlanContentLoaderCreator());
        appContext.addLoader(Loaders.AUTH, new AuthLoaderCreator());
        appContext.addLoader(Loaders.SEASONS, new SeasonsLoaderCreator());
        appContext.addLoader(Loaders.EPISODES, new EpisodesLoaderCreator());
        appContext.addLoader(Loaders.COLLECTIONS, new CollectionsLoaderCreator());
        appContext.addLoader(Loaders.COLLECTION_ITEMS, new CollectionItemsLoaderCreator());
        appContext.addLoader(Loaders.CASTS_BY_CHANNEL, new CastsByChannelLoaderCreator());
        appContext.addLoader(Loaders.FAVORITES_CHECK, new FavoritesCheckLoaderCreator());
        appContext.addLoader(Loaders.FAVORITES_ADD, new FavoritesAddLoaderCreator());
        appContext.addLoader(Loaders.FAVORITES_REMOVE, new FavoritesRemoveLoaderCreator());
        appContext.addLoader(Loaders.SUBSCRIBE, new SubscribeLoaderCreator());
        appContext.addLoader(Loaders.UNSUBSCRIBE, new UnsubscribeLoaderCreator());
        appContext.addLoader(Loaders.REGISTER, new RegisterNewUserLoaderCreator());
        appContext.addLoader(Loaders.RATING_ADD, new RatingAddLoaderCreator());
        appContext.addLoader(Loaders.SINGLE_SERIES, new SingleSeriesLoaderCreator());
        appContext.addLoader(Loaders.CONTENT_ITEM, new ContentItemLoaderCreator());
        appContext.addLoader(Loaders.PASSWORD_RESET, new PasswordResetLoaderCreator());
        appContext.addLoader(Loaders.SEARCH, new SearchLoaderCreator());
        appContext.addLoader(Loaders.WATCH_PROGRESSES, new WatchProgressLoaderCreator());
        appContext.addLoader(Loaders.PAYMENT_MESSAGE, new PaymentMessageLoaderCreator());
        appContext.addLoader(Loaders.STREAM_TYPES, new StreamTypesLoaderCreator());
        appContext.addLoader(Loaders.MSISDN, new MsisdnLoaderCreator());
        appContext.addLoader(Loaders.SINGLE_SEASON, new SingleSeasonLoaderCreator());
        appContext.addLoader(Loaders.RATING_GET, new RatingGetLoaderCreator());
        appContext.addLoader(Loaders.USER_GET, new UserGetLoaderCreator());
        appContext.addLoader(Loaders.USER_UPDATE, new UserUpdateLoaderCreator());
        appContext.addLoader(Loaders.DELETE_DEVICE, new DeleteDeviceLoaderCreator());
        appContext.addLoader(Loaders.DEVICES, new SimpleListLoaderCreator<Device>(Device.class, R.string.api_devices, "devices"));
        appContext.addLoader(Loaders.LOGOUT, new LogoutLoaderCreator());
        appContext.addLoader(Loaders.WATCHED_MOVIES, new WatchedMoviesLoaderCreator());
        appContext.addLoader(Loaders.PARENTAL_CONTROL_UPDATE, new ParentalControlUpdateLoaderCreator());
        appContext.addLoader(Loaders.RENTS, new RentsLoaderCreator());
        appContext.addLoader(Loaders.EPISODE_RENTS, new EpisodeRentsLoaderCreator());
        appContext.addLoader(Loaders.WATCHED_CHANNELS, new WatchedChannelsLoaderCreator());
        appContext.addLoader(Loaders.GENRES, new GenresLoaderCreator());
        appContext.addLoader(Loaders.GET_PURCHASES, new PurchasesGetLoaderCreator());
        appContext.addLoader(Loaders.PURCHASE, new PurchaseLoaderCreator());
        appContext.addLoader(Loaders.FAVORITES_POSITIONS, new FavoritesPositionsLoaderCreator());
        appContext.addLoader(Loaders.GET_PASSWORD, new GetPasswordLoaderCreator());
        appContext.addLoader(Loaders.CARDS, new CardsLoaderCreator());
        appContext.addLoader(Loaders.STREAM_CHROMECAST, new StreamChromecastLoaderCreator());
        appContext.addLoader(Loaders.CARD_DELETE, new CardDeleteLoaderCreator());
        appContext.addLoader(Loaders.CASTS_BY_PROGRAM, new CastsByProgramLoaderCreator());
        appContext.addLoader(Loaders.PROGRAM, new ProgramLoaderCreator());
        appContext.addLoader(Loaders.GET_PURCHASES_BY_ID, new PurchasesGetByIdLoaderCreator());
        appContext.addLoader(Loaders.PLANS_FOR_CONTENT, new PlansForContentLoaderCreator());
        appContext.addLoader(Loaders.GET_SUBSCRIPTIONS_BY_ID, new SubscriptionsGetByIdLoaderCreator());
        appContext.addLoader(Loaders.GET_ACCOUNTS, new SimpleListLoaderCreator<Account>(Account.class, R.string.api_accounts, "accounts"));
        // COLLECTION uses SimpleItemLoaderCreator, which mirrors the list creator's arguments. It
        // differs in being typed to a single VideoCollection rather than a list of items.
        appContext.addLoader(Loaders.COLLECTION, new SimpleItemLoaderCreator<VideoCollection>(VideoCollection.class, R.string.api_collection, "collection"));
        appContext.addLoader(Loaders.CASTS, new CastsLoaderCreator());
        appContext.addLoader(Loaders.MQTT_REQUEST, new MqttLoaderCreator());
        appContext.addLoader(Loaders.GET_PROFILES, new GetProfilesLoaderCreator());
        appContext.addLoader(Loaders.ADD_PROFILE, new AddProfileLoaderCreator());
        appContext.addLoader(Loaders.DELETE_PROFILE, new DeleteProfileLoaderCreator());
        appContext.addLoader(Loaders.EDIT_PROFILE, new EditProfileLoaderCreator());
        appContext.addLoader(Loaders.GET_PROFILE, new GetProfileLoaderCreator());
        appContext.addLoader(Loaders.PROFILE_PARENTAL_CONTROL_UPDATE, new UpdateProfileParentalControl());
        appContext.addLoader(Loaders.VOTE_PARAMS, new VoteParamsLoaderCreator());
        appContext.addLoader(Loaders.RECOMMENDATIONS, new RecommendationsLoaderCreator());
        appContext.addLoader(Loaders.RECOMMENDATIONS_CHANNELS, new RecommendationsChannelsLoaderCreator());
        appContext.addLoader(Loaders.RECOMMENDATIONS_MOVIES, new RecommendationsMoviesLoaderCreator());
        appContext.addLoader(Loaders.RECOMMENDATIONS_SERIES, new RecommendationsSeriesLoaderCreator());
        appContext.addLoader(Loaders.USER_PIN_UPDATE, new UserPinLoaderCreator());
        appContext.addLoader(Loaders.PROFILE_ACCESS_LEVEL_UPDATE, new ProfileAccessLevelLoaderCreator());
        appContext.addLoader(Loaders.ACCESS_TOKEN, new AccessTokenLoaderCreator());
        appContext.addLoader(Loaders.CURRENT_PROFILE, new CurrentProfileLoaderCreator());
        appContext.addLoader(Loaders.WATCHED_EPISODES, new WatchedEpisodesLoaderCreator());
        appContext.addLoader(Loaders.EXTRA_VIDEOS, new ExtraVideosLoaderCreator());
        appContext.addLoader(Loaders.SUBSCRIBE_BY_PROMO_CODE, new SubscribeByPromoCodeLoaderCreator());

    }

    @Override
    protected void initPageReceivers(Context context, TvLocalBroadcastManager tvLocalBroadcastManager, LastActivityFoundCallback lastActivityFoundCallback) {
        super.initPageReceivers(context, tvLocalBroadcastManager, lastActivityFoundCallback);
        // Registers for the platform Intent.ACTION_SEARCH action on the app's local broadcast
        // manager, not on the system one. The receiver is given "action_search_result" as an
        // action string.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEARCH);
        tvLocalBroadcastManager.registerReceiver(new SearchQueryReceiver(context, "action_search_result"), intentFilter);

    }

    /**
     * Registers id as a page shown in the "main" host using FragmentLoading. Such an action id
     * gets a loading fragment instead of a content fragment of its own.
     */
    protected void registerAction(String id){
        PageManager.getInstance().registerPage(id, "main", FragmentLoading.class);
    }

    /**
     * Main pages also get stack level 1 in PageStackManager, which the details, purchase and web
     * view helpers do not set. The id passed here must be the same one used when the page is
     * registered.
     */
    protected void registerMainPage(Class<? extends Fragment> cls, String id) {
        PageManager.getInstance().registerPage(id, "main", cls);
        PageStackManager.getInstance().setStackLevel(id, 1);
    }

    protected void registerDetailsPage(Class<? extends Fragment> cls, String id) {
        PageManager.getInstance().registerPage(id, "details", cls);
    }

    /**
     * Same as the two-argument version, but it also passes videoEnabled through to
     * PageManager.registerPage for this details page.
     */
    protected void registerDetailsPage(Class<? extends Fragment> cls, String id, boolean videoEnabled) {
        PageManager.getInstance().registerPage(id, "details", cls, videoEnabled);
    }

    protected void registerPurchasePage(Class<? extends Fragment> cls, String id) {
        PageManager.getInstance().registerPage(id, "purchase", cls);
    }

    protected void registerWebViewActivity(Class<? extends Fragment> cls, String id) {
        PageManager.getInstance().registerPage(id, "web_view_activity", cls);
    }

    /**
     * Test player pages use the host name "testPlayer". Like the other helpers, this only calls
     * PageManager.registerPage with that name.
     */
    protected void registerTestPlayerPage(Class<? extends Fragment> cls, String id) {
        PageManager.getInstance().registerPage(id, "testPlayer", cls);
    }

    @Override
    protected void init(TvApplication appContext) {
        super.init(appContext);
        // Installs the auth provider right after super.init. Until this line runs, AuthManager
        // reports unauthorized and ignores calls from listeners.
        AuthManager.getInstance().setAuthProvider(getAuthProvider());
        TvLocalBroadcastManager localBroadcastManager = TvLocalBroadcastManager.getInstance();
        // The action is the literal ".handle_web_target", including the leading dot. A broadcast
        // only reaches HandleWebTargetReciever if its action string is exactly that.
        IntentFilter webTargetFilter = new IntentFilter(".handle_web_target");
        // This single callback is registered for activity lifecycle events and then shared with
        // ShareReceiver and BannerActionReciever. It is a separate instance from the one
        // initLaunchers receives as a parameter.
        LastActivityFoundCallback lastActivityFoundCallback = new LastActivityFoundCallback();
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(appContext, lastActivityFoundCallback);
        // Each time the app moves to the background, the page cacher serializes all pages first
        // and the HTTP caching headers are saved second. Both calls run on this one callback.
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(new ForegroundBackgroundSwitchHandler.AbstractCallback() {
            @Override
            public void onBackground() {
                TvApplication.getInstance().getPageCacher().serializeAll();
                CachingHeaders.get().save();

            }
        });

        localBroadcastManager.registerReceiver(new HandleWebTargetReciever(appContext), webTargetFilter);

        // The page-launch receiver listens on the filter that PageManager builds, with priority 2
        // set on that filter. The false argument is passed to PagesLauncherReceiver as it is.
        IntentFilter filter = PageManager.getInstance().createPagesIntentFilter();
        filter.setPriority(2);
        localBroadcastManager.registerReceiver(new PagesLauncherReceiver(false), filter);

        // The "action_share" and "banner_action" receivers both get lastActivityFoundCallback, so
        // they can act on the activity most recently found by it. BannerActionReciever also gets
        // the broadcast manager.
        IntentFilter filterShare = new IntentFilter("action_share");
        localBroadcastManager.registerReceiver(new ShareReceiver(appContext, lastActivityFoundCallback), filterShare);
        IntentFilter filterBannerAction = new IntentFilter("banner_action");
        localBroadcastManager.registerReceiver(new BannerActionReciever(localBroadcastManager, lastActivityFoundCallback), filterBannerAction);
    }

}
