// Stand-in for Google Analytics v4 Tracker: keeps the tracker's parameters and stores each sent
// hit (the parameters merged with the hit) in memory, where a test can read them back.
package com.google.android.gms.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<>();
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private boolean mAutoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId, String clientId) {
        mAnalytics = analytics;
        mParams.put("&tid", trackingId);
        mParams.put("&cid", clientId);
    }

    /**
     * A null value removes the parameter.
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return mParams.get(key);
    }

    public void setAppId(String appId) {
        set("&aid", appId);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent;
        synchronized (this) {
            sent = new HashMap<>(mParams);
            sent.putAll(hit);
            // Every hit is stored here and never dispatched, even on a dry run, whereas the real
            // tracker dispatches hits unless dry run is on.
            mSentHits.add(sent);
        }
        mAnalytics.getLogger().verbose((mAnalytics.isDryRun() ? "hit (dry run): " : "hit: ") + sent);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }

    void reportActivity(Activity activity) {
        boolean tracking;
        synchronized (this) {
            tracking = mAutoActivityTracking;
        }
        if (tracking) {
            Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
            // The screen name is always the activity's canonical class name, whereas the real
            // tracker can take a name mapped to the activity in its XML configuration.
            hit.put("&cd", activity.getClass().getCanonicalName());
            send(hit);
        }
    }
}
