/*
 * Builds the request for one page of watched episodes of a single series: the parent's builder
 * gets the watched-items URL with the "episodes" path argument, a series filter from args, int
 * offset and limit from args, and WatchedEpisode parsing of "watched" into "items".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.WatchedEpisode;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Creates a paged loader of watched episodes, filtered by series id.
 */
public class WatchedEpisodesLoaderCreator extends SingleTaskLoaderCreator {

    /**
     * Query key that restricts results to one series; its value is read as a string from the
     * "series_id" argument.
     */
    public static final String SERIES_FILTER = "filter[series_id_eq]";

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // Unlike the channels creator, this adds the series filter before paging, so a missing
        // "series_id" changes the query rather than the page.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_watched_movies))
                .addUrlArgument(new ConstExtractor("episodes"))
                .addGetParameter(SERIES_FILTER, new StringExtractor("series_id"))
                .addGetParameter("offset", new IntExtractor("offset"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addPageArrayField("watched", "items", WatchedEpisode.class);
    }
}
