/*
 * Builds a PUT request that asks the server to reset the password for the login given in the
 * arguments, with the login placed into the URL, the request signed through the shared AuthManager
 * instance and a 204 response reported as "success".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.handlers.ConnectionErrorNotifier;
import com.talnemex.tv5.loaders.handlers.UserErrorNotifier;

public class PasswordResetLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        // Starts from a new builder rather than the superclass's, so only the error notifiers,
        // code handler, signer and settings added below apply to this task.
        LoaderTask.Builder taskBuilder = new LoaderTask.Builder();
        taskBuilder.addResultHandler(new ConnectionErrorNotifier(R.string.subscriptions_server_failure));
        taskBuilder.addResultHandler(new UserErrorNotifier());
        taskBuilder.addResultHandler(new CodeHandler("success", 204));
        taskBuilder.setRequestSigner(AuthManager.getInstance());
        taskBuilder.ighoreInEtag("access_token");
        taskBuilder.setUrlProvider(new ResourceUrlProvider(R.string.api_password_reset));
        taskBuilder.addUrlArgument(new StringExtractor("login"));
        taskBuilder.setRequestType(RequestTypeExtractor.PUT_EXTRACTOR);
        return taskBuilder;
    }
}
