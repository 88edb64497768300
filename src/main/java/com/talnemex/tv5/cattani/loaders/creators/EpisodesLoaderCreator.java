/*
 * Builds the paged request for the episodes of one season. It puts the serial id and then the
 * season id into the URL, both read from args under the two public keys, and maps the episodes
 * array to Episode items.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class EpisodesLoaderCreator extends ListLoaderCreator {

    public static final String SERIAL_ID_KEY = "serial_id";
    public static final String SEASON_ID_KEY = "season_id";

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_episodes))
                .addUrlArgument(new StringExtractor(SERIAL_ID_KEY))
                .addUrlArgument(new StringExtractor(SEASON_ID_KEY))
                .addPageArrayField("episodes", "items", Episode.class);
    }
}
