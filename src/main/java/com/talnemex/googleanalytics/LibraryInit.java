/*
 * Configures Google Analytics from resources when its broadcast arrives and wires analytics
 * broadcasts to trackers. It first pushes the app id override, tracking id and app version into
 * TvTracker, then rebuilds the tracker instance, because the trackers read those values only when
 * they are created. Afterwards each resource flag decides which local receivers and which activity
 * lifecycle tracker are registered on the shared TvLocalBroadcastManager.
 */
package com.talnemex.googleanalytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.text.TextUtils;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;

public class LibraryInit extends BroadcastReceiver {

    private static final String INTENT_FILTER_ACTION = "if_analytics_action";
    private static final String INTENT_FILTER_PROMO = "if_analytics_promo";
    private static final String INTENT_FILTER_VIEW = "if_analytics_view";
    private static final String INTENT_FILTER_LOGIN = "if_analytics_login";
    private static final String INTENT_FILTER_VIEW_SCHEME = "SCHEME_viewname";
    private static final String INTENT_FILTER_TIMINGS = "if_analytics_timings";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Resources come from the application object rather than the passed context.
        final Application application = ApplicationBase.getInstance();
        Resources resources = application.getResources();
        final TvLocalBroadcastManager eventsManager = TvLocalBroadcastManager.getInstance();

        // An empty resource string leaves the earlier TvTracker value in place.
        String appId = resources.getString(R.string.ga_tracker_override_app_id);
        if (!TextUtils.isEmpty(appId))
            TvTracker.setAppId(appId);

        String key = resources.getString(R.string.ga_trackingId);
        if (!TextUtils.isEmpty(key))
            TvTracker.setTrackerKey(key);

        String appVersion = "";
        try {

            PackageInfo pInfo = context.getPackageManager() .getPackageInfo(context.getPackageName(), 0);
            // Gives, for example, 2.1(21) for versionName 2.1 and versionCode 21; on failure the
            // version stays empty.
            appVersion = pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        TvTracker.setAppVersion(appVersion);

        // Must follow the three setters above; the ga_tracker_activity flag turns automatic
        // activity tracking on or off, and a null user id leaves &uid unset.
        TvTracker.recreateInstance(null, resources
                .getBoolean(R.bool.ga_tracker_activity));
        // The custom fields receiver is registered unconditionally, unlike the flagged receivers
        // below.
        eventsManager.registerReceiver(new CustomFieldsTracker(),
                new IntentFilter("if_custom_fields"));

        // Reading the same flag again keeps lifecycle tracking in step with the activity setting
        // passed to the trackers above.
        if (resources.getBoolean(R.bool.ga_tracker_activity))
            ActivityLifecycleCompat.registerActivityLifecycleCallbacks(
                    application, new ActivityEventsTracker(context));

        if (resources.getBoolean(R.bool.ga_tracker_showView)) {
            IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_VIEW);
            // Only view intents with this data scheme are matched.
            intentFilter.addDataScheme(INTENT_FILTER_VIEW_SCHEME);
            eventsManager.registerReceiver(new ShowViewTracker(), intentFilter);
        }
        if (resources.getBoolean(R.bool.ga_tracker_events)) {
            IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_ACTION);
            eventsManager.registerReceiver(new EventsTracker(), intentFilter);
        }
        if (resources.getBoolean(R.bool.ga_tracker_timings)) {
            IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_TIMINGS);
            eventsManager.registerReceiver(new TimingsTracker(), intentFilter);
        }
        if (resources.getBoolean(R.bool.ga_tracker_login)) {
            IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_LOGIN);
            eventsManager.registerReceiver(new LoginTracker(), intentFilter);
        }
        if (resources.getBoolean(R.bool.ga_tracker_ecommerce)) {
            // Two EcommerceTracker instances of one class are registered, one per action; the
            // class branches on the action to send either the classic or the enhanced form.
            eventsManager.registerReceiver(new EcommerceTracker(),
                    new IntentFilter("if_analytics_ecommerce"));
            eventsManager.registerReceiver(new EcommerceTracker(),
                    new IntentFilter("if_analytics_ecommerce_v4"));
        }
        if (resources.getBoolean(R.bool.ga_tracker_promo)) {
            IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_PROMO);
            eventsManager.registerReceiver(new PromoTracker(), intentFilter);
        }
    }

}
