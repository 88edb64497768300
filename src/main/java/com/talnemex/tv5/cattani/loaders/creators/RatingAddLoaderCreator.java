/*
 * Sends a rating for an item with a PUT to the rating endpoint, whose URL is built from the item's
 * type and id.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Adds the rating to the specified item.
 */
public class RatingAddLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder taskBuilder = super.initTaskBuilder(context, arguments);
        taskBuilder.setUrlProvider(new ResourceUrlProvider(R.string.api_rating_status));
        // Type and id are added in this order to fill the URL; RatingGetLoaderCreator builds the
        // same URL against the same endpoint.
        taskBuilder.addUrlArgument(new TypeByIdExtractor("type"));
        taskBuilder.addUrlArgument(new StringExtractor("id"));
        // The rating goes out as the "value" query parameter rather than in the body, even though
        // the request is a PUT.
        taskBuilder.addGetParameter("value", new StringExtractor("rating"));
        taskBuilder.setRequestType(RequestTypeExtractor.PUT_EXTRACTOR);
        return taskBuilder;
    }
}
