/*
 * Loads the plan list through the shared list loader base, narrowed to a single plan group.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class PlansLoaderCreator extends SimpleListLoaderCreator {
    public static final String GROUP_ID_FILTER = "filter[group_id_eq]";

    public PlansLoaderCreator() {
        super(Plan.class, R.string.api_plans, "plans");
    }

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        // The group_id argument goes out as the filter[group_id_eq] query parameter, so only plans
        // of that group are requested.
        return super.initTaskBuilder(context).addGetParameter(GROUP_ID_FILTER, new StringExtractor("group_id"));
    }
}
