/*
 * Builds the single request that loads the current profile, with a fixed request type, mapping
 * "data" and "profile" to a Profile.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;

public class CurrentProfileLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_current_profile))
                .setRequestType(new ConstRequestTypeExtractor(5))
                .addPageField("data", "profile", Profile.class);
    }
}
