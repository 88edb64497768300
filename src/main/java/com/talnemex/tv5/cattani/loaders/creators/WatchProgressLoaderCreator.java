/*
 * Reads watch progress for a set of content ids. The "ids" arg goes through ArrayToStringExtractor
 * into the "content_ids" query parameter, and "timestamps" and "durations" are read as Bundles,
 * with the shared WatchProgressPreloadCache attached. createLoaderTask returns the configured task
 * without wrapping it in a loader.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ArrayToStringExtractor;

public class WatchProgressLoaderCreator extends SingleTaskLoaderCreator {
    public static final String CONTENT_IDS_KEY = "content_ids";

    public LoaderTask createLoaderTask(Context context, Bundle args) {
        return initTaskBuilder(context, args).build();
    }

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        LoaderTask.Builder builder =  super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_progress))
                .addGetParameter(CONTENT_IDS_KEY, new ArrayToStringExtractor("ids"))
                .addPageField("timestamps", "progresses", Bundle.class)
                .addPageField("durations", Bundle.class)
                .setPreloadCache(WatchProgressPreloadCache.getInstance());

        // Cache skipping is switched on only when args is non-null and "skip_cache" is true.
        // getBoolean returns false for a missing key, so in every other case the builder's default
        // is left alone.
        if (args != null && args.getBoolean("skip_cache")) {
            builder.setSkipCache(true);
        }
        return builder;
    }
}
