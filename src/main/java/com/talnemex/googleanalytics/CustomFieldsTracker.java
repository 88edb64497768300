package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.libcommonutils.Analytics;

/**
 * Takes the custom dimensions ("1" -> "%GA_CLIENT_ID%", ...) that screen views and events carry
 * from now on. Each broadcast replaces the earlier set.
 */
public class CustomFieldsTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final TvTracker.MultipleTracker tracker = TvTracker.getInstance();
        if (tracker != null) {
            tracker.setCustomFields(intent.getBundleExtra(Analytics.EXTRA_CUSTOM_FIELDS));
        }
    }

}
