/*
 * Updates the profile by reusing UserGetLoaderCreator's chain, so the same endpoint and "user"
 * result field apply. It then adds "region" and "parental_control" post parameters and switches
 * the request type to PATCH.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.BoolExtractor;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class UserUpdateLoaderCreator extends UserGetLoaderCreator{
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .addPostParameter("region", new StringExtractor("region"))
                .addPostParameter("parental_control", new BoolExtractor("parental_control"))
                .setRequestType(RequestTypeExtractor.PATCH_EXTRACTOR);
    }
}
