/*
 * Configures the loader task that deletes one profile, addressed by the id argument inserted into
 * the api_profiles_id URL, with request type constant 1.
 */
package com.talnemex.tv5.cattani.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.creators.SingleTaskLoaderCreator;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class DeleteProfileLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // No page field is parsed here. Instead a CodeHandler is added with the key success and
        // the status codes 200 and 204.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_profiles_id))
                .addUrlArgument(new StringExtractor("id"))
                .setRequestType(new ConstRequestTypeExtractor(1))
                .addResultHandler(new CodeHandler("success", 200, 204));
    }
}
