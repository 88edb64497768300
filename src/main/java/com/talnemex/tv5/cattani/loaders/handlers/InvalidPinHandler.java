/*
 * Turns 400 responses about parental-control PINs into a local PIN-request broadcast. Either a
 * pin_required error string, or a meta whose error type is pin_required or invalid_param, triggers
 * the request. The request carries this handler's loader id and the bundle stored under args in
 * the response data.
 */
package com.talnemex.tv5.cattani.loaders.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.loaders.HttpResultHandler;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.net.HttpURLConnection;

public class InvalidPinHandler implements HttpResultHandler {

    private static final String PIN_REQUIRED_ERROR = "pin_required";
    public static final String INVALID_PARAM_ERROR = "invalid_param";

    /**
     * Sent as loader_id in every PIN request so the receiver knows which loader is waiting.
     */
    private int mLoaderId;

    public InvalidPinHandler(final int loaderId) {
        mLoaderId = loaderId;
    }

    private boolean isPinInvalid(final Meta meta) {
        return INVALID_PARAM_ERROR.equals(meta.getErrorType());
    }

    private boolean isPinRequired(final Meta meta) {
        return PIN_REQUIRED_ERROR.equals(meta.getErrorType());
    }

    /**
     * The target may be null when the data has no args entry, and it is put into the intent as is.
     */
    private void showPinRequest(final Bundle target) {
        final Intent intent = new Intent("action_parental_control_pin_request");
        intent.putExtra("loader_id", mLoaderId);
        intent.putExtra("target", target);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    public void handle(final Context context, final int status, final Bundle data,
                       final Bundle params, final Bundle args) {
        switch (status) {
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                if (PIN_REQUIRED_ERROR.equals(data.getString("error"))) {
                    showPinRequest(data.getBundle("args"));
                } else {
                    // The meta check runs only when the top-level error string is not
                    // pin_required. An invalid_param error type triggers the same request as a
                    // missing PIN.
                    final Meta meta = data.getParcelable("meta");
                    if (meta != null && (isPinRequired(meta) || isPinInvalid(meta))) {
                        showPinRequest(data.getBundle("args"));
                    }
                }
                break;
            }
        }
    }
}
