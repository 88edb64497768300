/*
 * Broadcasts a server-error alert, with its title, text and message resource id, for any 5xx
 * status; the result, args and dborder bundles are not read.
 */
package com.talnemex.tv5.loaders.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.tv5.R;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.loaders.HttpResultHandler;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ServerErrorNotifier implements HttpResultHandler {
    private boolean isServerError(int statusCode) {
        // Integer division keeps the hundreds digit, so 500 and 599 match while 499 and 600 do
        // not.
        return statusCode / 100 == 5;
    }

    @Override
    public void handle(Context context, int statusCode, Bundle result, Bundle args, Bundle dborderBundle) {
        if (isServerError(statusCode)) {
            Intent intent = new Intent(Actions.ALERT_NOTIFICATION);
            intent.putExtra("title", context.getString(R.string.server_error_title));
            intent.putExtra("message", context.getString(R.string.server_error_message));
            intent.putExtra("message_res", R.string.server_error_message);

            TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
        }
    }
}
