/*
 * Holds one process-wide group of Google Analytics trackers and fans each hit out to all of them.
 * Static setters store the app id, app version and property id, which createTracker reads while
 * building trackers from the analytics XML resource, from the numbered analytics1, analytics2 and
 * so on, and from the property id. getInstance builds the group lazily and recreateInstance
 * replaces it, both under the class lock. The group also keeps custom dimension values whose
 * placeholders are filled in each time a builder is extended.
 */
package com.talnemex.googleanalytics;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.utils.LogTv;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

class TvTracker {

    private static final String XML_RESOURCE_NAME = "analytics";
    private static MultipleTracker sInstance;
    private static String mTrackerKey;
    private static String mAppId;
    private static String mAppVerison;
    /**
     * Stored by the two-argument recreateInstance and reused by getInstance and the one-argument
     * recreateInstance.
     */
    private static boolean sAutoActivityTracking = true;
    private static final String USER_ID_KEY = "&uid";

    public static class MultipleTracker {

        /**
         * Dimension index and template pairs, in the order the bundle yields its keys; null until
         * setCustomFields runs.
         */
        ArrayList<Map.Entry<Integer, String>> mCustomFields;
        /**
         * Overwritten by each tracker created, so it ends up as the client id of the last one.
         */
        String mClientId;
        private ArrayList<Tracker> mTracker = new ArrayList<>();

        public  void CreateNewTracker(Application application, int analyticsResourceId, String userId, boolean isEnableActivityTracking){
	        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            final Tracker tracker = analytics.newTracker(analyticsResourceId);
	        createTrackerInternal(application, analytics, tracker, userId, isEnableActivityTracking);
        }

	    public  void CreateNewTracker(Application application, String propertyId, String userId, boolean isEnableActivityTracking){
		    final GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
		    final Tracker tracker = analytics.newTracker(propertyId);
		    createTrackerInternal(application, analytics, tracker, userId, isEnableActivityTracking);
	    }

	    private void createTrackerInternal(Application application, GoogleAnalytics analytics, Tracker tracker, String userId, boolean isEnableActivityTracking){
		    if (!TextUtils.isEmpty(userId)) {
			    tracker.set(USER_ID_KEY, userId);
		    }

		    // The app id and version are copied when the tracker is made, so later setter calls do
		    // not reach existing trackers.
		    if (!TextUtils.isEmpty(mAppId))
			    tracker.setAppId(mAppId);
		    if (!TextUtils.isEmpty(mAppVerison))
			    tracker.setAppVersion(mAppVerison);

		    mClientId = tracker.get("&cid");

		    if (isEnableActivityTracking) {
			    tracker.enableAutoActivityTracking(true);
			    // Auto activity reports are switched on for the whole GoogleAnalytics instance,
			    // while the false branch only changes this tracker.
			    analytics.enableAutoActivityReports(application);
		    } else {
			    tracker.enableAutoActivityTracking(false);
		    }

		    mTracker.add(tracker);
	    }

        private String AppendTemplates(String src){
            // With a clock of 12345678 ms, %GA_UNIX_TIMESTAMP% becomes 12345 and %GA_CLIENT_ID%
            // becomes the stored client id.
            return src.replaceAll("%GA_CLIENT_ID%", mClientId).replaceAll("%GA_UNIX_TIMESTAMP%", String.valueOf(System.currentTimeMillis()/1000));
        }

        /**
         * Each stored field becomes a custom dimension on the given builder, with placeholders
         * filled in at call time; with no fields the builder is returned unchanged.
         */
        public HitBuilders.ScreenViewBuilder appendCustomFields(HitBuilders.ScreenViewBuilder builder) {
            HitBuilders.ScreenViewBuilder res = builder;
            if (mCustomFields != null) {
                for (Map.Entry<Integer, String> field : mCustomFields) {
                    res = res.setCustomDimension(field.getKey(), AppendTemplates(field.getValue()));
                }
            }
            return res;
        }

        public HitBuilders.EventBuilder appendCustomFields(HitBuilders.EventBuilder builder) {
            HitBuilders.EventBuilder res = builder;
            if (mCustomFields != null) {
                for (Map.Entry<Integer, String> field : mCustomFields) {
                    res = res.setCustomDimension(field.getKey(), AppendTemplates(field.getValue()));
                }
            }
            return res;
        }

        public void send(Map<String, String> params) {
            for (Tracker track : mTracker)
                track.send(params);
        }

        public String getClientId() {
            return mClientId;
        }

        /**
         * Replaces any earlier fields; a key such as 3 maps to dimension 3, and a null bundle
         * gives an empty list.
         */
        public void setCustomFields(Bundle bundle) {
            mCustomFields = new ArrayList<Map.Entry<Integer, String>>();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    try {
                        mCustomFields
                                .add(new AbstractMap.SimpleEntry<Integer, String>(
                                        Integer.parseInt(key), bundle.getString(key)));
                    } catch (NumberFormatException e) {
                        // keys that are not dimension indexes are skipped
                    }
                }
            }
        }

        public void setScreenName(String view) {
            for (Tracker track : mTracker) {
                track.setScreenName(view);
            }
        }

        public void set(String key, String value) {
            for (Tracker track : mTracker) {
                track.set(key, value);
            }
        }

    }

    private static MultipleTracker createTracker(String userId, boolean enableActivityTracking) {
        MultipleTracker result = null;
        try {
            final Application application = ApplicationBase.getInstance();
            int tracker_resource = application.getResources().getIdentifier(XML_RESOURCE_NAME, "xml", application.getPackageName());

            // The group exists at this point only if the base XML or a property id is present;
            // numbered resources can still create it below.
            if (tracker_resource != 0 || !TextUtils.isEmpty(mTrackerKey))
	            result = new MultipleTracker();


	        if (tracker_resource != 0)
		        result.CreateNewTracker(application, tracker_resource, userId, enableActivityTracking);

            // additional trackers are configured as analytics1, analytics2, ...
            int counter = 1;
            tracker_resource = application.getResources().getIdentifier(XML_RESOURCE_NAME + counter, "xml", application.getPackageName());
            // With analytics, analytics1 and analytics2 present plus a property id, four trackers
            // are created; the first missing number ends the loop.
            while (tracker_resource != 0) {
                if (result == null)
                    result = new MultipleTracker();
                result.CreateNewTracker(application, tracker_resource, userId, enableActivityTracking);
                counter++;
                tracker_resource = application.getResources().getIdentifier(XML_RESOURCE_NAME + counter, "xml", application.getPackageName());
            }

            // result is not null here, since a non-empty property id created it above.
            if (!TextUtils.isEmpty(mTrackerKey))
	            result.CreateNewTracker(application, mTrackerKey, userId, enableActivityTracking);

            return result;

        } catch (Throwable e) {
            // Any failure is logged and the trackers made so far are returned, or null if none.
            LogTv.e(TvTracker.class.getName(), e);
        }
        return result;
    }

    /**
     * Returns null when nothing is configured, and then tries again on the next call.
     */
    public static synchronized MultipleTracker getInstance() {
        if (sInstance == null) {
            sInstance = createTracker(null, sAutoActivityTracking);
        }
        return sInstance;
    }

    /**
     * Replaces the group, dropping this class's reference to the previous trackers; the user id
     * goes to each new tracker as &uid.
     */
    public static synchronized MultipleTracker recreateInstance(String userId) {
        sInstance = createTracker(userId, sAutoActivityTracking);
        return sInstance;
    }

    public static void setAppId(String appId) {
        mAppId = appId;
    }

    public static void setAppVersion(String appVersion) {
        mAppVerison = appVersion;
    }


    public static void setTrackerKey(String trackerKey) {
        mTrackerKey = trackerKey;
    }

    /**
     * Dry run keeps hits from being sent, and the logger is set to verbose.
     */
    public void setDebugMode(GoogleAnalytics analytics) {
        analytics.setDryRun(true);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    }

    public static synchronized MultipleTracker recreateInstance(String userId, boolean enableActivityTracking) {
        sAutoActivityTracking = enableActivityTracking;
        return recreateInstance(userId);
    }
}
