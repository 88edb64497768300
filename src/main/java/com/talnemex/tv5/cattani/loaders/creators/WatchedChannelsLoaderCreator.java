/*
 * Builds the request for one page of watched channels from the parent's builder, parsing the
 * "items" array of the "watched" field into WatchedChannel objects.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.WatchedChannel;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;

/**
 * Creates a paged loader of watched channels.
 */
public class WatchedChannelsLoaderCreator extends SingleTaskLoaderCreator {

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // Offset and limit are read as ints from the loader args, so callers page by changing
        // them; the same URL resource serves episodes and movies too, told apart only by the
        // constant path argument.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_watched_movies))
                .addUrlArgument(new ConstExtractor("channels"))
                .addGetParameter("offset", new IntExtractor("offset"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addPageArrayField("watched", "items", WatchedChannel.class);
    }
}
