/*
 * Configures a single request task that sends a PUT to the parental control update endpoint with a
 * password string and a parental_control boolean taken from the loader arguments, and maps
 * response codes 200 and 400 onto the "success" and "fail" result keys.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.BoolExtractor;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class ParentalControlUpdateLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);

        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_parental_control_update));
        // The first name is the field the server receives; each extractor reads the argument key
        // of the same name, so callers must put "password" and "parental_control" into the
        // arguments bundle.
        builder.addPostParameter("password", new StringExtractor("password"));
        builder.addPostParameter("parental_control", new BoolExtractor("parental_control"));
        builder.addResultHandler(new CodeHandler("success", 200));
        builder.addResultHandler(new CodeHandler("fail", 400));
        builder.setRequestType(RequestTypeExtractor.PUT_EXTRACTOR);

        return builder;
    }
}
