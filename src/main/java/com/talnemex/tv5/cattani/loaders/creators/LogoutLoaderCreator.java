/*
 * Logs the user out on a background thread and returns the result as a "success" boolean in the
 * Bundle. createLoader is overridden, so the task builder of SingleTaskLoaderCreator is not used,
 * and the args are ignored.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.auth.UserAuthProvider;

public class LogoutLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    public Loader<Bundle> createLoader(Context context, Bundle args) {
        return new LogoutLoader(context, args);
    }

    private static class LogoutLoader extends AsyncTaskLoader<Bundle> {

        private boolean mSuccess = false;

        public LogoutLoader(Context context, Bundle args) {
            super(context);
        }

        @Override
        public Bundle loadInBackground() {
            mSuccess = UserAuthProvider.getInstance().logout();
            Bundle data = new Bundle();
            data.putBoolean("success", mSuccess);
            return data;
        }
    }
}
