/*
 * Registers a new user by posting the login as msisdn to the registration endpoint, signing the
 * request through AuthManager and reading a Meta page field. Codes 201 and 200 both count as
 * "success", while 422 is reported as "user_exists".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.handlers.ConnectionErrorNotifier;
import com.talnemex.tv5.loaders.handlers.UserErrorNotifier;

public class RegisterNewUserLoaderCreator extends SingleTaskLoaderCreator {
    /**
     * Status code mapped to the "user_exists" result key.
     */
    private static final int CODE_USER_EXISTS = 422;

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        // As in PasswordResetLoaderCreator, starts from a new builder instead of the superclass's,
        // so the connection and user error notifiers and the signer are added here by hand.
        LoaderTask.Builder taskBuilder = new LoaderTask.Builder();
        taskBuilder.addResultHandler(new ConnectionErrorNotifier(R.string.subscriptions_server_failure));
        taskBuilder.addResultHandler(new UserErrorNotifier());
        taskBuilder.setRequestSigner(AuthManager.getInstance());
        taskBuilder.ighoreInEtag("access_token");
        taskBuilder.addPageField("meta", Meta.class);
        taskBuilder.setUrlProvider(new ResourceUrlProvider(R.string.api_register));
        taskBuilder.addPostParameter("msisdn", new StringExtractor("login"));
        taskBuilder.addResultHandler(new CodeHandler("success", 201, 200));
        taskBuilder.addResultHandler(new CodeHandler("user_exists", CODE_USER_EXISTS));
        return taskBuilder;
    }
}
