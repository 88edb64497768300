/*
 * Loads one season by two URL arguments, "series" first and then "id". A single Season is read
 * from the response's "item" into the "season" field.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class SingleSeasonLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_season_by_id))
                .addUrlArgument(new StringExtractor("series"))
                .addUrlArgument(new StringExtractor("id"))
                .addPageField("season", "item", Season.class);
    }
}
