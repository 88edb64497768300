/*
 * Adds an item to favorites by reusing the favorites status request of FavoritesCheckLoaderCreator
 * and switching its request type to PUT.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;

public class FavoritesAddLoaderCreator extends FavoritesCheckLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args).setRequestType(RequestTypeExtractor.PUT_EXTRACTOR);
    }
}
