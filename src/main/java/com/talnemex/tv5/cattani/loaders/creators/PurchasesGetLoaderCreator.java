/*
 * Lists purchases from the purchases endpoint, narrowed by a content type and content id passed as
 * query parameters.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdSingleExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class PurchasesGetLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_purchases));
        builder.addPageArrayField("purchases", "items", Purchase.class);
        // The content type goes through TypeByIdSingleExtractor, while the content id is sent as a
        // plain string from the "content_id" argument; no request type is set, unlike the POST in
        // PurchaseLoaderCreator on the same endpoint.
        builder.addGetParameter("content_type", new TypeByIdSingleExtractor("content_type"));
        builder.addGetParameter("content_id", new StringExtractor("content_id"));
        return builder;
    }
}
