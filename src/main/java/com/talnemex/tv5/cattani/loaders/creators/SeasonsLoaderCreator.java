/*
 * Configures a list loader for the seasons of one item: the "id" arg fills the seasons URL, and
 * the page array field "seasons"/"items" holds Season objects.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class SeasonsLoaderCreator extends ListLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_seasons))
                .addUrlArgument(new StringExtractor("id"))
                .addPageArrayField("seasons", "items", Season.class);
    }
}
