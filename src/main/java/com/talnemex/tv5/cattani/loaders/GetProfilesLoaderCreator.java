/*
 * Configures the loader task that lists profiles from the api_profiles URL, which takes no URL
 * arguments. It reads them as an array of Profile through the field names profiles and items.
 */
package com.talnemex.tv5.cattani.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.loaders.creators.SingleTaskLoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;

public class GetProfilesLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_profiles))
                .addPageArrayField("profiles", "items", Profile.class);
    }
}
