/*
 * Fetches a payment message text for an item, building the URL from that item's type and id and
 * storing the server's message string under KEY_PAYMENT_MESSAGE.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.extractors.ItemIdExtractor;
import com.talnemex.tv5.cattani.loaders.extractors.ItemTypeExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;

public class PaymentMessageLoaderCreator extends SingleTaskLoaderCreator {
    public static final String KEY_PAYMENT_MESSAGE = "payment_message";

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_payment_message));
        // Both URL arguments read the same "item" argument; the type extractor is added before the
        // id extractor, in the order the URL takes them.
        builder.addUrlArgument(new ItemTypeExtractor("item"));
        builder.addUrlArgument(new ItemIdExtractor("item"));
        builder.addPageStringField(KEY_PAYMENT_MESSAGE, "message", "");

        return builder;
    }
}
