/*
 * Base application initialization that wires broadcast receivers and launchers onto the app's
 * local broadcast manager and holds the action strings they listen for. init runs a fixed
 * sequence: it registers one LastActivityFoundCallback for activity lifecycle events, hands that
 * callback to the launcher and page-receiver hooks, runs the loader, page and activity hooks, then
 * registers statistics, feedback and content-page receivers. Subclasses customise it by overriding
 * the protected hooks, all empty except initPageReceivers, and must supply
 * createContentPagesLauncher.
 */
package com.talnemex.tv5.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.MessageRecieverBase;
import com.talnemex.baselib.recievers.http.ReceiverHttpSendOnly;
import com.talnemex.baselib.recievers.FeedbackReceiver;
import com.talnemex.referrers.ReferrerChecker;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.app.recievers.AlertNotificationReceiver;
import com.talnemex.tv5.app.recievers.RecieverCacheTv5;
import com.talnemex.tv5.receivers.UserMessageRecieverBase;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;

public abstract class ApplicationInit extends
		ApplicationInitBase<TvApplication> {

	public static final String INTENT_SHOW_CONTENT_PAGE = act("show_content");
    public static final String INTENT_LAUNCH_MAIN = act("main");
	public static final String INTENT_LAUNCH_PREFERENCES = act("launch_prefs");
    public static final String INTENT_LAUNCH_PROFILE = act("launch_profile");
    public static final String ACTION_MAIN_NOTIFICATION = act("main_notif");
	@Deprecated
	public static final String ACTION_CUSTOM_NOTIFICATION = act("custom_message");
	public static final String ACTION_SEND_STATISTICS = act("send_stat");
    public static final String ACTION_REQUEST_CONFIG = act("req_config");
    public static final String ACTION_STREAMS = act("streams");
    public static final String ACTION_STREAMS_FRAGMENT = act("streams_fragment");
    public static final String ACTION_MAIN_CHANNEL = act("main_channel");
    public static final String ACTION_LOGIN_COMPLETE = act("login_complete");

    /**
     * Returns its argument unchanged, so every action constant above equals its literal, e.g.
     * ACTION_STREAMS is "streams".
     */
    protected static String act(String action) {
		return action;
	}

	/**
	 * Empty, so initCacheReceiver hands no page actions to buildIntentFilter.
	 */
	private static final String[] CACHED_PAGES = new String[] {
    };

	@Override
	protected void init(TvApplication application) {
		TvLocalBroadcastManager localBroadcastManager = TvLocalBroadcastManager.getInstance();
        // Registered before any hook runs, so it is already tracking activities when the launchers
        // and receivers that are given it get created.
        final LastActivityFoundCallback lastActivityCallback = new LastActivityFoundCallback();
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(application, lastActivityCallback);
        initLaunchers(lastActivityCallback, localBroadcastManager);
        initPageReceivers(application, localBroadcastManager, lastActivityCallback);
		initLoaders(application);
        initPages(application);
		initActivities(application);
        // Broadcasts of ACTION_SEND_STATISTICS, such as the ones PlayerStatistics sends with a url
        // extra, reach this send-only HTTP receiver.
        registerReciever(localBroadcastManager, new ReceiverHttpSendOnly(), 0, ACTION_SEND_STATISTICS);
        localBroadcastManager.registerReceiver(new FeedbackReceiver(), new IntentFilter(".handle_send_log"));

        final BroadcastReceiver contentPageLauncher = createContentPagesLauncher(application, localBroadcastManager);
        // The subclass factory may return null, in which case INTENT_SHOW_CONTENT_PAGE gets no
        // receiver.
        if (contentPageLauncher != null) {
            localBroadcastManager.registerReceiver(contentPageLauncher, new IntentFilter(INTENT_SHOW_CONTENT_PAGE));
        }
        TvApplication.getInstance().getUserAgent();
		ReferrerChecker.getInstance().checkAdditionalReferrerAction("com.talnemex.tv4.amedia.talnemex_referer_v1");
	}

    protected void initLaunchers(LastActivityFoundCallback lastActivityCallback, TvLocalBroadcastManager localBroadcastManager) { }

    protected void initActivities(TvApplication application) { }

    protected void initLoaders(TvApplication application) { }

    protected void initPages(TvApplication tvApplication) { }

    protected abstract BroadcastReceiver createContentPagesLauncher(TvApplication application, TvLocalBroadcastManager localBroadcastManager);

	protected void initPageReceivers(Context context, TvLocalBroadcastManager localBroadcastManager, LastActivityFoundCallback lastActivityCallback) {
        initCacheReceiver();
        initCustomNotificationReceiver(context, lastActivityCallback);

        // Main and alert notifications use the same -20 value as the cache and custom-notification
        // receivers.
        registerReciever(localBroadcastManager, new MessageRecieverBase(context), -20, ACTION_MAIN_NOTIFICATION);

		registerReciever(localBroadcastManager, new AlertNotificationReceiver(), -20,
				Actions.ALERT_NOTIFICATION);
	}

    /**
     * Registers a receiver for the deprecated ACTION_CUSTOM_NOTIFICATION and gives it the
     * last-activity callback created in init.
     */
    protected void initCustomNotificationReceiver(Context context, LastActivityFoundCallback lastActivityCallback) {
        UserMessageRecieverBase receiver = new UserMessageRecieverBase(context, lastActivityCallback);
        registerReciever(TvLocalBroadcastManager.getInstance(), receiver, -20, ACTION_CUSTOM_NOTIFICATION);
    }

    protected void initCacheReceiver() {
        final RecieverCacheTv5 pageCacher = new RecieverCacheTv5();
        TvLocalBroadcastManager.getInstance().registerReceiver(pageCacher, buildIntentFilter(-20, CACHED_PAGES));
        // Stored on the application so other code reaches the same cacher instance that receives
        // the broadcasts.
        TvApplication.getInstance().setPageCacher(pageCacher);
    }
}
