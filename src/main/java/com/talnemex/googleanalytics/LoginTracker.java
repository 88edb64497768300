package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.libcommonutils.Analytics;

/**
 * Recreates the trackers with the signed-in user's id (null after logout, which sends no user
 * id). The custom fields set before carry over to the new trackers.
 */
public class LoginTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final TvTracker.MultipleTracker previous = TvTracker.getInstance();
        final TvTracker.MultipleTracker tracker = TvTracker.recreateInstance(intent.getStringExtra(Analytics.EXTRA_USER_ID));
        if (previous != null && tracker != null) {
            tracker.mCustomFields = previous.mCustomFields;
        }
    }

}
