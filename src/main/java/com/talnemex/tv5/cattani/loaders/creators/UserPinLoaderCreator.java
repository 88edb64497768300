/*
 * Sends the "password" and "pin" args as post parameters to the user-pin endpoint. The request
 * type is fixed to the constant 7, and no response field is registered beyond the defaults.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class UserPinLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_user_pin))
                .setRequestType(new ConstRequestTypeExtractor(7))
                .addPostParameter("password", new StringExtractor("password"))
                .addPostParameter("pin", new StringExtractor("pin"));
    }
}
