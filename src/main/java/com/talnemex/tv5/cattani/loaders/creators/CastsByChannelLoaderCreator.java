/*
 * Builds a list loader for EPG events of one channel, with the URL chosen by ConfigUrlProvider
 * from the "epg" key and the api_epg_events_by_channel resource.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.providers.ConfigUrlProvider;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Casts for channels
 */
public class CastsByChannelLoaderCreator extends ListLoaderCreator {
    /**
     * The "id" argument is appended to the URL, and the "start" and "end" arguments become the
     * from_date and to_date query parameters. Replies are read as Event items.
     */
    @Override
    protected LoaderTask.Builder initTaskBuilder(final Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ConfigUrlProvider("epg",
                        R.string.api_epg_events_by_channel))
                .addUrlArgument(new StringExtractor("id")) // Actually "channel id"
                .addGetParameter("from_date", new StringExtractor("start"))
                .addGetParameter("to_date", new StringExtractor("end"))
                .addPageArrayField("events", "items", Event.class);
    }
}
