/*
 * Builds the search loader on top of the shared default builder. The "query" arg fills the search
 * URL, and "offset" and "limit" are sent as query parameters for paging. The "items" array in the
 * response is read as IContent objects.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.loaders.extractors.CategoryExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class SearchLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .addPageArrayField("items", IContent.class)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_search))
                .addGetParameter("expand[]", new ConstExtractor("genres"))
                .addGetParameter("includes[]", new CategoryExtractor("target"))
                .addGetParameter("offset", new IntExtractor("offset"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addUrlArgument(new StringExtractor("query"));
    }
}
