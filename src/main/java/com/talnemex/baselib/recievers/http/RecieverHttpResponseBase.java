/*
 * Handles the download results of HTTP tasks built by the base receiver and keeps an auth cookie
 * for later tasks. onTaskCreated gives each task a cookie, the request parameters from its bundle
 * and the shared GET parameters, and registers this receiver as its listener. Results therefore
 * come back to onDownloadComplete, which routes them to parseContent, onUnauthorized or onFailure.
 */
package com.talnemex.baselib.recievers.http;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskCreateHelper;
import com.talnemex.utils.http.tasks.HttpTaskDownload;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public abstract class RecieverHttpResponseBase<T extends HttpTaskDownload>
		extends RecieverHttpBase<T> implements NeedAuthListener, IAuthDataReciever, OnDataLoadReadyListener {

	/**
	 * Filled while the base object is built, before subclass fields and constructors run, so
	 * initGenericParams must not rely on subclass state.
	 */
	private final List<NameValuePair> mGenericParams = initGenericParams();
	public static final String KEY_COOKIE = "_cookie";
	private String mCookie;

	protected abstract void parseContent(InputStream content,
			String commandCode, Bundle metaData);

	protected abstract void onUnauthorized(InputStream content, Bundle metaData);

	protected abstract List<NameValuePair> initGenericParams();

	@Override
	public void onDownloadComplete(int statusCode, HttpResponse result,
			InputStream content, Bundle metaData) {
		try {
			// A 200 with no body falls through to onFailure, since it is not a 401; the task URL
			// from the bundle serves as the command code.
			if (statusCode == HttpURLConnection.HTTP_OK && content != null) {
				parseContent(content, metaData.getString(KEY_URL), metaData);
			} else {
				if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					onUnauthorized(content, metaData);
				} else {
					onFailure(metaData);
				}
			}
		} catch (Exception e) {
			LogTv.e(this, e);
			onFailure(metaData);
		}
	}

	@Override
	public boolean setAuthData(Bundle data) {
		// Returns true only when the stored cookie changes: empty input clears a stored one, new
		// or different input replaces it, and the same value leaves it as is.
		boolean isChanged = false;
		String cookie = ApiUtils.getString(data, KEY_COOKIE, "");
		if (TextUtils.isEmpty(cookie)) {
			if (mCookie != null) {
				isChanged = true;
			}
			mCookie = null;
		} else {
			if (mCookie != null) {
				isChanged = !TextUtils.equals(cookie, mCookie);
			} else {
				isChanged = true;
			}
			if (isChanged) {
				mCookie = cookie;
			}
		}
		return isChanged;
	}

	@Override
	protected void onTaskCreated(T task, Bundle metaData) {
		super.onTaskCreated(task, metaData);
		// A cookie in the task bundle wins over the stored one.
		String cookie = metaData.getString(KEY_COOKIE);
		if (!TextUtils.isEmpty(cookie)) {
			task.setCookie(cookie);
		} else if (!TextUtils.isEmpty(mCookie)) {
			task.setCookie(mCookie);
		}
		HttpTaskCreateHelper.fillParams(task, metaData);

		task.addGetParams(mGenericParams);
		task.setOnReadyListener(RecieverHttpResponseBase.this);
	}

}
