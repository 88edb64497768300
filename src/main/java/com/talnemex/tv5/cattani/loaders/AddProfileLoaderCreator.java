/*
 * Configures the loader task that creates a profile. The URL comes from the api_profiles resource
 * and the request type is the constant 6. name, ui_mode and access_level are sent as POST
 * parameters, and the response field profile is read as a Profile.
 */
package com.talnemex.tv5.cattani.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.loaders.creators.SingleTaskLoaderCreator;
import com.talnemex.tv5.cattani.loaders.extractors.UiModeExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class AddProfileLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // ui_mode comes from UiModeExtractor rather than a named extractor key, unlike the other
        // two parameters.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_profiles))
                .setRequestType(new ConstRequestTypeExtractor(6))
                .addPostParameter("name", new StringExtractor("name"))
                .addPostParameter("ui_mode", new UiModeExtractor())
                .addPostParameter("access_level", new IntExtractor("access_level"))
                .addPageField("profile", Profile.class);
    }
}
