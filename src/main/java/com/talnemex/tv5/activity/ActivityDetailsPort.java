/*
 * Portrait details screen. It inflates the portrait details layout, uses the series action by
 * default, and keeps the inherited action bar overlay.
 */
package com.talnemex.tv5.activity;

import com.talnemex.tv5.R;

public class ActivityDetailsPort extends ActivityDetailsBase {
    @Override
    protected int getContentResource() {
        return R.layout.activity_details_port;
    }

    @Override
    public String getDefaultAction() {
        return "action_show_series";
    }
}
