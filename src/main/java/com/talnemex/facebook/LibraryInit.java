/*
 * Starts Facebook app events and forwards the app's own analytics broadcasts to the Facebook event
 * logger. On receipt it activates app event logging, requests deferred app link data and logs what
 * comes back, then registers three local receivers on the shared TvLocalBroadcastManager: view
 * hits on a data scheme, custom actions and purchases. Each receiver builds a fresh logger per
 * event and maps intent extras onto standard event parameters.
 */
package com.talnemex.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.math.BigDecimal;
import java.util.Currency;

public class LibraryInit extends BroadcastReceiver {

	private static final String TAG = "FacebookSDK";

	@Override
	public void onReceive(Context context, Intent intent) {

		final ApplicationBase app = ApplicationBase.getInstance();

		AppEventsLogger.activateApp(app);

		// The handler logs the target URI, promotion code and ref only when link data is found.
		final AppLinkData.CompletionHandler listener = new AppLinkData.CompletionHandler() {

			@Override
			public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
				if (appLinkData != null) {
					LogTv.d(TAG, "App link data", appLinkData.getTargetUri(),
							appLinkData.getPromotionCode(),
							appLinkData.getRef());
				}
			}
		};
		AppLinkData.fetchDeferredAppLinkData(app, listener);
		// Every delivery of this broadcast registers a new set of the three receivers.
		TvLocalBroadcastManager eventsManager = TvLocalBroadcastManager
				.getInstance();
		eventsManager.registerReceiver(new EcommerceHandler(),
				new IntentFilter("if_analytics_ecommerce"));
		eventsManager.registerReceiver(new EventsTracker(), new IntentFilter(
				"if_analytics_action"));
		// Only view intents whose data URI uses this scheme match; the screen name travels in the
		// URI fragment.
		IntentFilter intentView = new IntentFilter("if_analytics_view");
		intentView.addDataScheme("SCHEME_viewname");
		eventsManager.registerReceiver(new ShowViewTracker(), intentView);
	}

	private final class ShowViewTracker extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For a URI ending in #Home the content id is Home.
			String streamName = intent.getData().getFragment();
			AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationBase
					.getInstance());
			Bundle args = new Bundle();
			args.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,
					streamName);
			logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, args);
		}

	}

	private final class EcommerceHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String orderId = intent.getStringExtra("ord");
			String sku = intent.getStringExtra("sku");
			String label = intent.getStringExtra("labl");
			String price = intent.getStringExtra("val");
			// The price extra is a string parsed by Analytics.parsePrice; a null result means
			// nothing is logged.
			sendEcommerce(orderId, sku, label, Analytics.parsePrice(price));
		}

	}

	private class EventsTracker extends BroadcastReceiver {

		public static final String KEY_EXTRA_CATEGORY = "cat";
		public static final String KEY_EXTRA_VALUE = "val";
		public static final String KEY_EXTRA_ACTION = "act";
		public static final String KEY_EXTRA_LABEL = "labl";

		@Override
		public void onReceive(Context context, Intent intent) {
			String category = intent.getStringExtra(KEY_EXTRA_CATEGORY);
			// The value defaults to 0 when the extra is absent.
			long value = intent.getLongExtra(KEY_EXTRA_VALUE, 0);
			String action = intent.getStringExtra(KEY_EXTRA_ACTION);
			String label = intent.getStringExtra(KEY_EXTRA_LABEL);
			// Slashes in the action become dashes, so menu/open is logged as menu-open.
			String event = action.replace('/', '-');
			AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationBase
					.getInstance());
			Bundle params = new Bundle();
			params.putString(
					AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category);
			params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, label);
			logger.logEvent(event, value, params);

		}
	}

	private void sendEcommerce(String orderId, String sku, String label,
			Analytics.Price price) {
		// An unparseable price stops here, so no purchase is logged.
		if (price == null) {
			return;
		}
		AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationBase
				.getInstance());
		Bundle params = new Bundle();
		params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, label);
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, sku);
		// The purchase amount comes from the parsed value and the currency from its code, via
		// Currency.getInstance.
		logger.logPurchase(BigDecimal.valueOf(price.getValue()),
				Currency.getInstance(price.getCurrency()), params);
	}

}
