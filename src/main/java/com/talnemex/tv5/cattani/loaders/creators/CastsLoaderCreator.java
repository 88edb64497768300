/*
 * Builds a list loader for EPG events across several channels in one request, with the URL from
 * the "epg" config key and the api_epg_events resource.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.providers.ConfigUrlProvider;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.ArrayToStringExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Loads casts for given channels
 */
public class CastsLoaderCreator extends ListLoaderCreator {

    /**
     * The "ids" argument array becomes the single channels query parameter through
     * ArrayToStringExtractor, and the "start" and "end" arguments become from_date and to_date.
     * The request signer is set to null.
     */
    @Override
    protected LoaderTask.Builder initTaskBuilder(final Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ConfigUrlProvider("epg", R.string.api_epg_events))
                .setRequestSigner(null)
                .addGetParameter("channels", new ArrayToStringExtractor("ids"))
                .addGetParameter("from_date", new StringExtractor("start"))
                .addGetParameter("to_date", new StringExtractor("end"))
                .addPageArrayField("events", "items", Event.class);
    }
}
