/*
 * Builds the favorites status request for one item, with the item's type and id, both read from
 * the "item" arg, put into the URL. Subclasses change only the request type and isDelete(), whose
 * value is passed to FavoritesStatusHandler while the builder is set up.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.extractors.ItemIdExtractor;
import com.talnemex.tv5.cattani.loaders.extractors.ItemTypeExtractor;
import com.talnemex.tv5.cattani.loaders.handlers.FavoritesStatusHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;

public class FavoritesCheckLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_favorites_status))
                .addUrlArgument(new ItemTypeExtractor("item"))
                .addUrlArgument(new ItemIdExtractor("item"))
                .addResultHandler(new FavoritesStatusHandler(isDelete()));
    }

    protected boolean isDelete() {
        return false;
    }
}
