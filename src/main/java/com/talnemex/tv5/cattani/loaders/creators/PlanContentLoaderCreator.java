/*
 * Loads the content of one plan by its id, collecting channel, series and movie lists from a
 * single response into the result bundle.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class PlanContentLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);

        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_plan_content));
        builder.addUrlArgument(new StringExtractor("id"));
        builder.addPageArrayField("channels", Channel.class);
        builder.addPageArrayField("series", Series.class);
        // Unlike the other two fields, movies are given two names, pairing "movies" with "videos",
        // so this list is known by a different name on one side of the mapping.
        builder.addPageArrayField("movies", "videos", Movie.class);

        return builder;
    }
}
