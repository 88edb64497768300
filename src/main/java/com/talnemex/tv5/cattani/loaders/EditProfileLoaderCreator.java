/*
 * Configures the loader task that updates one profile at the api_profiles_id URL, filled with the
 * id argument. It uses request type constant 7 and reads the response field profile as a Profile.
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
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class EditProfileLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // Only name and ui_mode are posted; unlike profile creation, access_level is not sent.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_profiles_id))
                .addUrlArgument(new StringExtractor("id"))
                .setRequestType(new ConstRequestTypeExtractor(7))
                .addPostParameter("name", new StringExtractor("name"))
                .addPostParameter("ui_mode", new UiModeExtractor())
                .addPageField("profile", Profile.class);
    }
}
