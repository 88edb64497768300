/*
 * Turns loader connection failures into local broadcasts. handle reads the "key_loader_error" code
 * from the result and acts only on codes 2 and 3, building an ALERT_NOTIFICATION intent with a
 * title, the message text and its resource id. Code 2 uses the resource given at construction and
 * code 3 always uses the no-internet message. A zero resource is replaced at send time by a
 * connection-error or no-internet message, depending on whether ConnectionManager reports the
 * device offline. A second broadcast marks a critical connection error only when the dborder
 * bundle is present and does not mark the page as non-critical.
 */
package com.talnemex.tv5.loaders.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tv5.R;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.loaders.HttpResultHandler;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ConnectionErrorNotifier implements HttpResultHandler {
    /**
     * Key read from the dborder bundle; its boolean becomes the intent's "force" extra.
     */
    public static final String FORCE_NOTIFICATION_IF_NEEDED = "ConnectionErrorNotifier.FORCE_NOTIFICATION_IF_NEEDED";
    /**
     * Zero means no fixed message, so getNotificationMessageId chooses one each time an alert is
     * built.
     */
    private final int mMessageRes;

    public ConnectionErrorNotifier() {
        this(0);
    }

    public ConnectionErrorNotifier(int messageRes) {
        mMessageRes = messageRes;
    }

    @NonNull
    private Intent getConnectionProblemIntent(Context context, Bundle dborderBundle, int message) {
        Intent intent = new Intent(Actions.ALERT_NOTIFICATION);
        intent.putExtra("title", context.getString(R.string.no_internet_connection_title));
        final int messageRes = getNotificationMessageId(message);
        intent.putExtra("message", context.getString(messageRes));
        intent.putExtra("message_res", messageRes);
        // Without a bundle the intent carries no "force" extra at all.
        if (dborderBundle != null) {                                // Can be null
            intent.putExtra("force", dborderBundle.getBoolean(FORCE_NOTIFICATION_IF_NEEDED));
        }
        return intent;
    }

    /**
     * A non-zero id is returned unchanged; for 0, an offline device gets
     * no_internet_connection_message and an online one gets connection_error_message.
     */
    private int getNotificationMessageId(int message) {
        if (message == 0) {
            if (!ConnectionManager.getInstance().isOffline()) {
                message = R.string.connection_error_message;
            } else {
                message = R.string.no_internet_connection_message;
            }
        }
        return message;
    }

    @Override
    public void handle(Context context, int statusCode, Bundle result, Bundle args, Bundle dborderBundle) {
        // getInt yields 0 when the key is missing, so such results send nothing.
        final int loaderErrorType =  result.getInt("key_loader_error");
        if(loaderErrorType == 2 ||
                loaderErrorType == 3) {
            final Intent connectionProblemIntent = getConnectionProblemIntent(
                    context, dborderBundle,
                    loaderErrorType == 2 ?
                            mMessageRes : R.string.no_internet_connection_message);
            TvLocalBroadcastManager.getInstance().sendBroadcast(connectionProblemIntent);
            // A bundle without "is_critical_for_page" counts as critical.
            if (dborderBundle != null && dborderBundle.getBoolean("is_critical_for_page", true)) {
                TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(Actions.ON_CRITICAL_CONNECTION_ERROR_DETECTED));
            }
        }
    }
}
