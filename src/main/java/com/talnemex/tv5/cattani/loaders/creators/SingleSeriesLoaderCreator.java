/*
 * Loads one series by the "id" URL argument and always requests expanded genres. A single Series
 * is read into the "series" field. It adds a StatusHandler to the result handlers on top of those
 * from the default builder.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.StatusHandler;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class SingleSeriesLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_series_by_id))
                .addUrlArgument(new StringExtractor("id"))
                .addGetParameter("expand[]", new ConstExtractor("genres"))
                .addResultHandler(new StatusHandler())
                .addPageField("series", "item", Series.class);
    }
}
