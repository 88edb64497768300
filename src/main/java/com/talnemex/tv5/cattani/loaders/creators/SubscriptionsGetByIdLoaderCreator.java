/*
 * Fetches one subscription: the "id" arg fills the subscriptions-by-id URL, and the response's
 * "item" is read as a Subscription into the "subscription" field.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class SubscriptionsGetByIdLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_subscriptions_by_id))
                .addUrlArgument(new StringExtractor("id"))
                .addPageField("subscription", "item", Subscription.class);
    }
}
