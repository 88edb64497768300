/*
 * Loads a single purchase by the id in its URL and stores the response's item in the result as a
 * Purchase.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class PurchasesGetByIdLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_purchases_by_id));
        builder.addUrlArgument(new StringExtractor("id"));
        // Uses the same "purchase" and "item" pairing as PurchaseLoaderCreator, so callers of both
        // loaders find the purchase under one key.
        builder.addPageField("purchase", "item", Purchase.class);
        return builder;
    }
}
