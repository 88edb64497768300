/*
 * Builds the request that loads a single content item by id. The "type" arg chooses the endpoint
 * and the parsed class: channel, series, or movie for any other value.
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
import com.talnemex.tv5.loaders.StatusHandler;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class ContentItemLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        final LoaderTask.Builder builder = super.initTaskBuilder(context, args);
        builder.addUrlArgument(new StringExtractor("id"));
        // args must not be null here, because getString is called on it directly. A missing or
        // unknown type, including null, falls through to the movie branch.
        final String type = args.getString("type");
        if ("channel".equals(type)) {
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_channel_by_id))
                    .addPageField("channel", "item", Channel.class);
        } else if ("series".equals(type)) {
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_series_by_id))
                    .addPageField("series", "item", Series.class);
        } else {
            // Only the movie request asks for genres to be expanded, and all three branches map
            // their object together with the same "item" name.
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_video_by_id))
                    .addPageField("movie", "item", Movie.class)
                    .addGetParameter("expand[]", new ConstExtractor("genres"));
        }
        builder.addResultHandler(new StatusHandler());
        return builder;
    }
}
