/*
 * Fetches one program by its event id, with its URL supplied by a ConfigUrlProvider built from the
 * "epg" key and the program-by-event resource, and stores the response's item as a Program.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Program;
import com.talnemex.tv5.cattani.loaders.providers.ConfigUrlProvider;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class ProgramLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);

        builder.setUrlProvider(new ConfigUrlProvider("epg", R.string.api_epg_program_by_event));
        builder.addPageField("program", "item", Program.class);
        builder.addUrlArgument(new StringExtractor("id"));

        return builder;
    }
}
