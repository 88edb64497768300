/*
 * Sends a PIN and a new access level for the profile whose id fills the URL, and reads the updated
 * profile back from the response. The access level is read as an integer argument, the PIN as a
 * string.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.loaders.handlers.InvalidPinHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class ProfileAccessLevelLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_profile_access_level));
        builder.addUrlArgument(new StringExtractor("id"));
        // The request type is a fixed constant here, not one of the RequestTypeExtractor presets
        // the other creators use.
        builder.setRequestType(new ConstRequestTypeExtractor(7));
        builder.addPostParameter("pin", new StringExtractor("pin"));
        builder.addPostParameter("access_level", new IntExtractor("access_level"));
        builder.addPageField("profile", Profile.class);
        // Registered after the other settings, this handler receives the constant 74; how it
        // treats a rejected PIN is decided inside InvalidPinHandler.
        builder.addResultHandler(new InvalidPinHandler(74));
        return builder;
    }
}
