// Stand-in for Google Analytics v4 GoogleAnalytics: makes the trackers (all sharing one client id
// for the process) and, with activity reports on, sends a screen view from each tracker that
// tracks activities whenever an activity starts. Hits stay in memory (see Tracker); nothing leaves
// the device.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final String mClientId = UUID.randomUUID().toString();
    private final Logger mLogger = new Logger();
    private final List<Tracker> mTrackers = new CopyOnWriteArrayList<>();
    private boolean mDryRun;
    private boolean mActivityReportsEnabled;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The tracker's id is the "ga_trackingId" string of the given XML configuration resource.
     */
    public Tracker newTracker(int configResId) {
        return newTracker(readTrackingId(configResId));
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId, mClientId);
        mTrackers.add(tracker);
        return tracker;
    }

    public void enableAutoActivityReports(Application application) {
        if (mActivityReportsEnabled) {
            return;
        }
        mActivityReportsEnabled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                for (Tracker tracker : mTrackers) {
                    tracker.reportActivity(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Hits are never dispatched; a dry run only shows in the log of each hit.
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    private String readTrackingId(int configResId) {
        try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText().trim();
                }
            }
            return null;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("cannot read the analytics configuration " + configResId, e);
        }
    }
}
