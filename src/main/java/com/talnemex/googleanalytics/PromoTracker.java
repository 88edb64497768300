/*
 * Builds one Google Analytics hit per broadcast and sends it through the process-wide tracker,
 * doing nothing when no tracker exists. The promotion fields are put into the hit map after
 * build() by raw parameter key, so both kinds of hit carry them next to the custom fields.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.talnemex.libcommonutils.Analytics;

import java.util.Map;

/**
 * Reports an internal promotion (a banner). A click goes on an event hit (category, action,
 * label) with the promotion action "click"; a view goes on a screen view hit as an impression.
 */
public class PromoTracker extends BroadcastReceiver {

    /**
     * Keys written straight into the built hit map; the 1 numbers the promotion, so each hit
     * carries a single one.
     */
    private static final String PROMO_ID = "&promo1id";
    private static final String PROMO_NAME = "&promo1nm";
    private static final String PROMO_CREATIVE = "&promo1cr";
    private static final String PROMO_POSITION = "&promo1ps";
    private static final String PROMO_ACTION = "&promoa";
    private static final String ACTION_CLICK = "click";

    @Override
    public void onReceive(Context context, Intent intent) {
        final TvTracker.MultipleTracker tracker = TvTracker.getInstance();
        if (tracker == null) {
            return;
        }
        final Map<String, String> hit;
        // A missing flag counts as a view, so only an explicit true makes an event hit.
        if (intent.getBooleanExtra(Analytics.EXTRA_PROMO_CLICK, false)) {
            hit = tracker.appendCustomFields(new HitBuilders.EventBuilder()
                    .setCategory(intent.getStringExtra(Analytics.EXTRA_CATEGORY))
                    .setAction(intent.getStringExtra(Analytics.EXTRA_ACTION))
                    .setLabel(intent.getStringExtra(Analytics.EXTRA_LABEL)))
                    .build();
            hit.put(PROMO_ACTION, ACTION_CLICK);
        } else {
            hit = tracker.appendCustomFields(new HitBuilders.ScreenViewBuilder()).build();
        }
        // A missing extra puts a null value under its key.
        hit.put(PROMO_ID, intent.getStringExtra(Analytics.EXTRA_PROMO_ID));
        hit.put(PROMO_NAME, intent.getStringExtra(Analytics.EXTRA_PROMO_NAME));
        hit.put(PROMO_CREATIVE, intent.getStringExtra(Analytics.EXTRA_PROMO_CREATIVE));
        hit.put(PROMO_POSITION, intent.getStringExtra(Analytics.EXTRA_PROMO_POSITION));
        tracker.send(hit);
    }

}
