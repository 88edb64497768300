/*
 * Builds the paged request for the list of collections, filtered by the "target" and "section"
 * args, which are sent as the includes and section query parameters. The collections array is
 * mapped to VideoCollection items, and ListLoaderCreator works out the offset of the next page.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.VideoCollection;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class CollectionsLoaderCreator extends ListLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_collections))
                .addGetParameter("includes", new StringExtractor("target"))
                .addGetParameter("section", new StringExtractor("section"))
                .addPageArrayField("collections", "items", VideoCollection.class);
    }
}
