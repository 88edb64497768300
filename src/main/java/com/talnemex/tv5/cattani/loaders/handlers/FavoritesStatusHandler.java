/*
 * Records the resulting favorite state in the response data only on a 204 status: true for an add
 * handler and false for a delete handler.
 */
package com.talnemex.tv5.cattani.loaders.handlers;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.loaders.HttpResultHandler;

public final class FavoritesStatusHandler implements HttpResultHandler {

    private final boolean mIsDelete;

    public FavoritesStatusHandler(final boolean isDelete) {
        mIsDelete = isDelete;
    }

    @Override
    public void handle(final Context context, final int status, final Bundle data,
            final Bundle params, final Bundle args) {
        if (status == 204) {
            // Any other status leaves is_favorites untouched, so callers cannot tell a failure
            // from a status that was never set.
            data.putBoolean("is_favorites", !mIsDelete);
        }
    }
}
