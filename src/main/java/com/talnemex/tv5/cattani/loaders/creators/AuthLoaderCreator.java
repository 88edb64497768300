/*
 * Creates an AsyncTaskLoader that runs a synchronous authorization with the loader arguments and
 * returns a bundle holding only a "success" flag. A user_message in the reply is broadcast and
 * ends handling. Otherwise 401 reports incorrect credentials, and 400 with invalid_grant clears
 * the provider and retries once. Any other code except 200 and 304, while online, reports a server
 * error. A 200 broadcasts login completion, with the optional "intent_extras".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.net.HttpURLConnection;

/**
 * Creates {@link AsyncTaskLoader} to perform user authorization
 */
public class AuthLoaderCreator implements ILoaderCreator {
	/**
	 * Also used as a key in the loader arguments to mark that the one retry has happened, so a
	 * second invalid_grant reply is not retried.
	 */
	private static final String INVALID_GRANT_ERROR = "invalid_grant";

	@Override
	public Loader<Bundle> createLoader(Context context, Bundle args) {
		return new AuthLoader(context, args);
	}

	private static class AuthLoader extends AsyncTaskLoader<Bundle> {
		private Bundle mArgs;
		/**
		 * Set by processAuthResult, including from the retried call, and read only after it
		 * returns.
		 */
		private boolean mSuccess = false;

		public AuthLoader(final Context context, final Bundle extraParams) {
			super(context);
			mArgs = extraParams;
			// A null bundle is replaced because grantTypeError writes the retry flag into it.
			if (mArgs == null) {
				mArgs = new Bundle();
			}
		}

		@Override
		public Bundle loadInBackground() {
			mSuccess = false;
			processAuthResult(UserAuthProvider.getInstance().authorizeSync(mArgs));
			final Bundle result = new Bundle();
			result.putBoolean("success", mSuccess);
			return result;
		}

		private void processAuthResult(Bundle data) {
			if (data == null) {
				data = new Bundle();
			}
			// A missing status reads as -1, which counts as failure and, while online, as a server
			// error.
			final int code = data.getInt("http_status_code", -1);
			mSuccess = code == HttpURLConnection.HTTP_OK;
			// A user message stops handling before the status checks, so even a 200 then sends no
			// login-complete broadcast.
			if (checkForUserError(data)) {
				return;
			}
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				onAuthError();
			} else if (code == HttpURLConnection.HTTP_BAD_REQUEST &&
					INVALID_GRANT_ERROR.equals(data.getString("error"))
					&& !mArgs.containsKey(INVALID_GRANT_ERROR)) {
				grantTypeError();
				// Returns so that only the nested call's result triggers the login-complete
				// broadcast.
				return;
			} else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_MODIFIED
					&& !ConnectionManager.getInstance().isOffline()) {
				onConnectionError();
			}
			if (mSuccess) {
				Intent intent = new Intent(ApplicationInit.ACTION_LOGIN_COMPLETE);
				Bundle args = mArgs.getBundle("intent_extras");
				if (args != null && !args.isEmpty()) {
					intent.putExtras(args);
				}
				TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
			}
		}

		/**
		 * The flag stays in mArgs, so later loads by this same loader also skip the retry.
		 */
		private void grantTypeError() {
			UserAuthProvider.getInstance().clear();
			mArgs.putBoolean(INVALID_GRANT_ERROR, true);
			final Bundle data = UserAuthProvider.getInstance().authorizeSync(mArgs);
			processAuthResult(data);
		}

		private void onConnectionError() {
			showMessage(R.string.server_error_message);
		}

		private void onAuthError() {
			showMessage(R.string.incorrect_phone_or_pass);
		}

		private boolean checkForUserError(final Bundle data) {
			final String userMessage = data.getString("user_message");
			if (!TextUtils.isEmpty(userMessage)) {
				showMessage(userMessage);
				return true;
			}
			return false;
		}

		private void showMessage(final int id) {
			showMessage(getContext().getString(id));
		}

		/**
		 * Messages go out as ACTION_MAIN_NOTIFICATION broadcasts carrying the text under
		 * "message".
		 */
		private void showMessage(final String text){
			final Intent msg = new Intent(ApplicationInit.ACTION_MAIN_NOTIFICATION);
			msg.putExtra("message", text);
			TvLocalBroadcastManager.getInstance().sendBroadcast(msg);
		}
	}
}
