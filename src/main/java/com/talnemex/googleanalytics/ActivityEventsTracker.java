package com.talnemex.googleanalytics;

import android.app.Activity;
import android.content.Context;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;

/**
 * Keeps the trackers' screen name on the activity that started last, so the hits sent while it
 * is shown (events, timings) are reported on it until a view of its own is sent. The screen views
 * of the activities themselves come from the automatic activity reports.
 */
public class ActivityEventsTracker extends AbstractActivityLifecycleCallbacks {

    /**
     * The trackers are process-wide (TvTracker), so nothing is kept from the context.
     */
    public ActivityEventsTracker(Context context) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final TvTracker.MultipleTracker tracker = TvTracker.getInstance();
        if (tracker != null) {
            tracker.setScreenName(activity.getClass().getCanonicalName());
        }
    }

}
