/*
 * Updates the parental-control flag of one profile. The "id" arg fills the URL, and the "password"
 * and "parental_control" args are sent as post parameters. No page field is added beyond the
 * defaults from the base builder.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.BoolExtractor;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class UpdateProfileParentalControl extends SingleTaskLoaderCreator {

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_profile_parental_control))
                .addUrlArgument(new StringExtractor("id"))
                .setRequestType(new ConstRequestTypeExtractor(0))
                .addPostParameter("password", new StringExtractor("password"))
                .addPostParameter("parental_control", new BoolExtractor("parental_control"));
    }
}
