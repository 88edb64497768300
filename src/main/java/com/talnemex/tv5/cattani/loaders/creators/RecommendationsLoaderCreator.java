/*
 * Requests recommended content for an item with query parameters for type and limit, and reads the
 * returned list of content items, which may be of mixed kinds.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.ContentDeserializer;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.loaders.extractors.ItemTypeSingleExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Loads recommendations to an item.
 */
public class RecommendationsLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_recommended));
        builder.addGetParameter("type", new ItemTypeSingleExtractor("item"));
        builder.addGetParameter("type", new StringExtractor("type"));
        builder.addGetParameter("limit", new IntExtractor("limit"));
        // The list's element type is the IContent interface, so a ContentDeserializer is
        // registered for it before the array field that relies on it.
        builder.addJsonTypeAdapter(IContent.class, new ContentDeserializer());
        builder.addPageArrayField("recommendations", "items", IContent.class);
        return builder;
    }
}
