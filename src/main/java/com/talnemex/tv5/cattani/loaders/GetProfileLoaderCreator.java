/*
 * Configures the loader task that fetches one profile from the api_profiles_id URL, filled with
 * the id argument, and reads the response field profile as a Profile.
 */
package com.talnemex.tv5.cattani.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.loaders.creators.SingleTaskLoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class GetProfileLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // No request type is set here, so whatever the SingleTaskLoaderCreator builder sets
        // applies.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_profiles_id))
                .addUrlArgument(new StringExtractor("id"))
                .addPageField("profile", Profile.class);
    }
}
