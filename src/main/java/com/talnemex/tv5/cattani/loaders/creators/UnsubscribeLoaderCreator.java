/*
 * Cancels a subscription by sending a DELETE with the "id" arg in the URL. The response item is
 * read back as a Subscription into the same field that SubscriptionsGetByIdLoaderCreator uses.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class UnsubscribeLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_unsubscribe))
                .addUrlArgument(new StringExtractor("id"))
                .setRequestType(RequestTypeExtractor.DELETE_EXTRACTOR)
                .addPageField("subscription", "item", Subscription.class);
    }
}
