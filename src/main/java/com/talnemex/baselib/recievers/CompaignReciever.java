/*
 * Saves the install referrer sent with a campaign broadcast and passes the campaign data on to
 * analytics. The referrer is stored in preferences only when it is non-empty, so an empty one
 * keeps the last saved value. Analytics and the debug log still run on every broadcast.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

public class CompaignReciever extends BroadcastReceiver {
    private static final String TAG = "CompaignReciever";

    private static final String PLAY_COMPAIGN = "playStoreCompaign";
    private static final String COMPAIGN_KEY = "referrer";

    public static final String KEY_EXTRA_ACTION = "act";
    public static final String KEY_EXTRA_CATEGORY = "cat";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Works on a copy, so the intent that is handed to analytics is not the instance the
        // system delivered.
        intent = new Intent(intent);

        String referrer = intent.getStringExtra(COMPAIGN_KEY);
        if(!TextUtils.isEmpty(referrer)){
            PreferenceUtil.setString(PLAY_COMPAIGN, referrer);
        }

        Analytics.sendCampaign(context, intent);

        LogTv.d(TAG, "refferer compaign: '" + referrer+"'");
    }
}
