/*
 * Purchase screen on the shared main-activity base, using the portrait main layout with an up
 * arrow in the action bar.
 */
package com.talnemex.tv5.cattani.activity;

import com.talnemex.tv5.activity.ActivityMainBase;
import com.talnemex.tv5.cattani.R;

public class ActivityPurchase extends ActivityMainBase {
    public static final String TAG = "ActivityPurchase";
    @Override
    protected boolean homeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_main_port;
    }
}
