/*
 * Landscape details screen. It inflates the tablet details layout, uses the series action by
 * default, and reports no action bar overlay, where the inherited default is true.
 */
package com.talnemex.tv5.activity;

import com.talnemex.tv5.R;

public class ActivityDetailsLand extends ActivityDetailsBase {
    @Override
    protected int getContentResource() {
        return R.layout.activity_details_tablet;
    }


    @Override
    public String getDefaultAction() {
        return "action_show_series";
    }

    @Override
    public boolean hasActionbarOverlay() {
        return false;
    }
}
