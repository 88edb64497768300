/*
 * Adds messages based on the response meta after the parent has handled the status. A 403 sends
 * the server's user message, and a 429 sends a local too-many-requests text.
 */
package com.talnemex.tv5.cattani.loaders.handlers;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.loaders.handlers.UserErrorNotifier;

import java.net.HttpURLConnection;

public class UserErrorNotifierCattani extends UserErrorNotifier {
    @Override
    public void handle(final Context context, final int status, final Bundle data,
                       final Bundle params, final Bundle args) {
        super.handle(context, status, data, params, args);

        final Meta meta = data.getParcelable("meta");
        // Without meta neither case runs, not even 429, whose text does not come from meta.
        if (meta == null) {
            return;
        }
        switch (status) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                sendUserMessage(meta.getUserMessage());
                break;

            case 429: // Too Many Requests
                sendUserMessage(context.getString(R.string.too_many_requests));
                break;
        }
    }
}
