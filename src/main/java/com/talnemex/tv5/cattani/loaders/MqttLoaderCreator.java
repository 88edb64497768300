/*
 * Configures the loader task behind the api_find_my_remote URL, filled with the id argument and
 * sent with request type constant 6. The name GET parameter selects the command: send_url when the
 * args hold a url, which is forwarded as the arguments parameter, and find_remote otherwise.
 */
package com.talnemex.tv5.cattani.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.creators.SingleTaskLoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class MqttLoaderCreator extends SingleTaskLoaderCreator {

    private static final String ARGUMENTS = "arguments";
    private static final String SEND_URL = "send_url";
    private static final String FIND_REMOTE = "find_remote";

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_find_my_remote))
                .addUrlArgument(new StringExtractor("id"))
                .setRequestType(new ConstRequestTypeExtractor(6));
        // A url key that is present but mapped to null counts as absent here.
        if (args.get("url") != null) {
            builder.addGetParameter("name", new ConstExtractor(SEND_URL))
                    .addGetParameter(ARGUMENTS, new StringExtractor("url"));
        } else {
            builder.addGetParameter("name", new ConstExtractor(FIND_REMOTE));
        }
        return builder;
    }
}
