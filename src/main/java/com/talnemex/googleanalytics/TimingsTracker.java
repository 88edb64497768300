/*
 * Turns a timing broadcast into the parameter map of a user timing hit and hands it to the shared
 * tracker. When no tracker instance exists, nothing is sent.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.libcommonutils.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each timing as a user timing hit: category, the timed variable (the "act" extra), the
 * time in milliseconds (the "val" extra) and the label.
 */
public class TimingsTracker extends BroadcastReceiver {

    private static final String HIT_TYPE = "&t";
    private static final String TIMING = "timing";
    private static final String TIMING_CATEGORY = "&utc";
    private static final String TIMING_VARIABLE = "&utv";
    private static final String TIMING_TIME = "&utt";
    private static final String TIMING_LABEL = "&utl";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a tracker instance the broadcast is simply dropped; nothing is kept for later.
        final TvTracker.MultipleTracker tracker = TvTracker.getInstance();
        if (tracker == null) {
            return;
        }
        final Map<String, String> hit = new HashMap<>();
        hit.put(HIT_TYPE, TIMING);
        // An absent string extra stores a null value under its key, since getStringExtra returns
        // null and HashMap accepts null values.
        hit.put(TIMING_CATEGORY, intent.getStringExtra(Analytics.EXTRA_CATEGORY));
        hit.put(TIMING_VARIABLE, intent.getStringExtra(Analytics.EXTRA_ACTION));
        // A missing "val" extra is sent as "0"; a value of 1500L goes out as "1500".
        hit.put(TIMING_TIME, String.valueOf(intent.getLongExtra(Analytics.EXTRA_VALUE, 0L)));
        hit.put(TIMING_LABEL, intent.getStringExtra(Analytics.EXTRA_LABEL));
        tracker.send(hit);
    }

}
