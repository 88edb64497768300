/*
 * Reads the current rating of an item from the same rating endpoint, with the item's type and id
 * in the URL.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Gets the rating for the specified item.
 */
public class RatingGetLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder taskBuilder = super.initTaskBuilder(context, arguments);
        taskBuilder.setUrlProvider(new ResourceUrlProvider(R.string.api_rating_status));
        taskBuilder.addUrlArgument(new TypeByIdExtractor("type"));
        taskBuilder.addUrlArgument(new StringExtractor("id"));
        // Reads the rating as a float using the names "value" and "item"; "value" is also the
        // query parameter RatingAddLoaderCreator sends.
        taskBuilder.addPageFloatField("value", "item");
        return taskBuilder;
    }
}
