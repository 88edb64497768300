/*
 * Builds a single-task loader for EPG events of one program; unlike the channel and multi-channel
 * variants, it extends SingleTaskLoaderCreator rather than ListLoaderCreator.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.providers.ConfigUrlProvider;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Loader for casts by given program id
 */
public class CastsByProgramLoaderCreator extends SingleTaskLoaderCreator {
    /**
     * The URL comes from the "epg" config key and the api_epg_events_by_program resource. The
     * "start" and "end" arguments become from_date and to_date, and replies are read as Event
     * items.
     */
    @Override
    protected LoaderTask.Builder initTaskBuilder(final Context context, final Bundle extraArgs) {
        return super.initTaskBuilder(context, extraArgs)
                .setUrlProvider(new ConfigUrlProvider("epg", R.string.api_epg_events_by_program))
                .addPageArrayField("events", "items", Event.class)
                .addGetParameter("from_date", new StringExtractor("start"))
                .addGetParameter("to_date", new StringExtractor("end"))
                .addUrlArgument(new StringExtractor("id")); // Actually "program id"
    }
}
