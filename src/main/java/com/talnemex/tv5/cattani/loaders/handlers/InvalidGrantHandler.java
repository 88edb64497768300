/*
 * Handles only 400 responses and ignores every other status. An invalid_grant error clears stored
 * auth, tries a quick automatic login and broadcasts messages based on the outcome. Other 400
 * errors broadcast a generic server error unless the request args allow them.
 */
package com.talnemex.tv5.cattani.loaders.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.utils.ProfileUtils;
import com.talnemex.tv5.loaders.HttpResultHandler;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.net.HttpURLConnection;

public class InvalidGrantHandler implements HttpResultHandler {

    private static final String INVALID_GRANT_ERROR = "invalid_grant";

    /**
     * Resolves the text and sends it as a local broadcast under the main notification action. An
     * empty resource string sends nothing.
     */
    private void showMessage(final int resId) {
        final String message = TvApplication.getInstance().getString(resId);
        if (!TextUtils.isEmpty(message)) {
            final Intent intent = new Intent(ApplicationInit.ACTION_MAIN_NOTIFICATION);
            intent.putExtra("message", message);
            TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the profile intent with success_action set to action_show_profile.
     */
    private void showProfile() {
        final Intent intent = ProfileUtils.getProfileIntent();
        intent.putExtra("success_action", "action_show_profile");
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    public void handle(final Context context, final int status, final Bundle data,
            final Bundle params, final Bundle args) {
        switch (status) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                if (INVALID_GRANT_ERROR.equals(data.getString("error"))) {
                    // Clearing comes first, so the auth state is already empty when quickAutoLogin
                    // starts.
                    UserAuthProvider.getInstance().clear();
                    UserAuthProvider.getInstance().quickAutoLogin().subscribe(new LogErrorSubscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean logged) {
                            // A failed automatic login reports the invalid grant and broadcasts
                            // the profile request. A successful one still shows the server error,
                            // because the original request failed.
                            if (!logged) {
                                showMessage(R.string.invalid_grant_error);
                                showProfile();
                            } else {
                                showMessage(R.string.server_error_message);
                            }
                        }
                    });
                } else if (args != null && !args.getBoolean("http_bad_request_allowed", false)) {
                    showMessage(R.string.server_error_message);
                }
                break;
            }
        }
    }
}
