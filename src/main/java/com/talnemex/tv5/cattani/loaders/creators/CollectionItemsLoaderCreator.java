/*
 * Builds the request for one page of a collection's items. The collection id goes into the URL,
 * offset and limit come from the loader args, genres are always asked for as an expansion, and the
 * page's items and meta are parsed from the response.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.StatusHandler;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class CollectionItemsLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // Offset and limit are read from args as ints, so the caller picks every page by putting
        // them in args.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_collection_items))
                .addUrlArgument(new StringExtractor("id"))
                .addPageArrayField("items", IContent.class)
                .addGetParameter("offset", new IntExtractor("offset"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addGetParameter("expand[]", new ConstExtractor("genres"))
                .addResultHandler(new StatusHandler())
                .addPageField("meta", Meta.class);
    }
}
