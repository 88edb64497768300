package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.talnemex.libcommonutils.Analytics;

/**
 * Sends each analytics action as an event hit (category, action, label, value) with the custom
 * fields.
 */
public class EventsTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final TvTracker.MultipleTracker tracker = TvTracker.getInstance();
        if (tracker == null) {
            return;
        }
        // A missing value is sent as 0.
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(intent.getStringExtra(Analytics.EXTRA_CATEGORY))
                .setAction(intent.getStringExtra(Analytics.EXTRA_ACTION))
                .setLabel(intent.getStringExtra(Analytics.EXTRA_LABEL))
                .setValue(intent.getLongExtra(Analytics.EXTRA_VALUE, 0L));
        tracker.send(tracker.appendCustomFields(builder).build());
    }

}
