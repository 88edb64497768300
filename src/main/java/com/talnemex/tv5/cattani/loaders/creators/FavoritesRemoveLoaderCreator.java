/*
 * Removes an item from favorites using the favorites status request with the DELETE request type.
 * isDelete() returns true, so FavoritesStatusHandler is built with true.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;

public class FavoritesRemoveLoaderCreator extends FavoritesCheckLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args).setRequestType(RequestTypeExtractor.DELETE_EXTRACTOR);
    }

    @Override
    protected boolean isDelete() {
        return true;
    }
}
