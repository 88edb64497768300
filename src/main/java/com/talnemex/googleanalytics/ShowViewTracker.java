package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Sends a screen view for each view broadcast. The view name is the fragment of the intent's data
 * URI (SCHEME_viewname:view#profile/users gives "profile/users").
 */
public class ShowViewTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final TvTracker.MultipleTracker tracker = TvTracker.getInstance();
        final Uri data = intent.getData();
        final String view = data != null ? data.getFragment() : null;
        if (tracker == null || TextUtils.isEmpty(view)) {
            return;
        }
        // The screen name stays on the trackers, so later events are reported on this screen.
        tracker.setScreenName(view);
        tracker.send(tracker.appendCustomFields(new HitBuilders.ScreenViewBuilder()).build());
    }

}
