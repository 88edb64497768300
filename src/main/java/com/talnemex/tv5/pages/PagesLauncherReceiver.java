/*
 * Turns a received broadcast into a page request. The intent action is used as the page tag and
 * the extras as the page data. PageManager shows the page from the most recently started activity.
 * The receiver then optionally sends an analytics action labelled with the tag and item name, and
 * clears the intent's action.
 */
package com.talnemex.tv5.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.interfaces.IEpisode;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

public class PagesLauncherReceiver extends BaseReceiverTv5 {
    public static final int FILTER_PRIORITY = 2;

    boolean mShouldSendAnalytics = true;

    public PagesLauncherReceiver() {
        this(true);

    }

    public PagesLauncherReceiver(boolean shouldSendAnalytics) {
        mShouldSendAnalytics = shouldSendAnalytics;
    }


    /**
     * The label is the action, plus a space and the item's name when the extras hold a BaseData
     * under "item". Episodes use their full name instead of their name.
     */
    private static String buildEventLabel(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append(intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Parcelable parcel = bundle.getParcelable("item");
            if (parcel != null && parcel instanceof BaseData) {
                BaseData data = (BaseData) parcel;
                sb.append(" ");
                if (data instanceof IEpisode) {
                    sb.append(((IEpisode) data).getFullName());
                } else {
                    sb.append(data.getName());
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If this is null, show launches nothing but still returns true for a registered tag.
        Activity source = LastStartedActivityLink.getActivity();
        PageManager.getInstance().show(source, intent.getAction(), intent.getExtras());

        if (mShouldSendAnalytics) {
            Analytics.sendAction("Main", "Open Page", buildEventLabel(intent), 0L);
        }

        //erase action after handling
        intent.setAction("");
    }
}
