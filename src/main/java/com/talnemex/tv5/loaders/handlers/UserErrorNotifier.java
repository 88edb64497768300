/*
 * Reads an IErrorType parcelled under "meta" and broadcasts a custom notification with the
 * outdated-API text only for status 410 with error type "outdated_api". Results without meta and
 * all other statuses are ignored.
 */
package com.talnemex.tv5.loaders.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.R;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.data.interfaces.IErrorType;
import com.talnemex.tv5.loaders.HttpResultHandler;
import com.talnemex.utils.TvLocalBroadcastManager;

public class UserErrorNotifier implements HttpResultHandler {
    private static final String OUTDATED_API = "outdated_api";

    @Override
    public void handle(Context context, int statusCode, Bundle result, Bundle args, Bundle dborderBundle) {
        IErrorType error = result.getParcelable("meta");
        if (error == null) {
            return;
        }

        // 410 is the only handled status; any other code leaves the switch without action.
        switch (statusCode) {
            case 410:
                if (OUTDATED_API.equals(error.getErrorType())) {
                    sendUserMessage(context.getString(R.string.outdated_api));
                }
        }
    }

    /**
     * Null or empty text is dropped without a broadcast; protected so subclasses can send their
     * own messages.
     */
    protected void sendUserMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            Intent intent = new Intent(ApplicationInit.ACTION_CUSTOM_NOTIFICATION);
            intent.putExtra("message", message);
            TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
        }
    }
}
