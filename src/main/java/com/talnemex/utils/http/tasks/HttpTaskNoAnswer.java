/*
 * Builds an Apache HttpClient request that is sent without reading a reply. Callers fill separate
 * lists of query, header and per-method body parameters and pick a numeric request type, and
 * onCreateHttpRequest turns that state into a GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS or
 * TRACE request. createEntity builds the body either as a JSON object or as a form-encoded entity,
 * depending on the Content-Type header added beforehand. onHttpRequestCreated then copies the
 * stored headers onto the request and adds compression and VIP headers.
 */
package com.talnemex.utils.http.tasks;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.URLEncodedUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;

public class HttpTaskNoAnswer extends HttpTaskBase {

	private static final String TAG = "HttpTaskNoAnswer";

	private static final String CONTENT_TYPE = "Content-Type";
	protected static final String ENCODING_UTF_8 = "UTF-8";

	private static final String CONTENT_TYPE_JSON = "application/json";

	private static final String COMPRESSION = "compress, gzip";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";

	private final String mUrl;

	/**
	 * Chooses the method in onCreateHttpRequest: 0 PUT, 1 DELETE, 2 HEAD, 3 OPTIONS, 4 TRACE, 6
	 * POST, 7 PATCH, and any other value GET; -1 also means POST once post parameters exist.
	 */
	private int mRequestType;

	private final ArrayList<NameValuePair> mPostParams = new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair> mPutParams = new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair> mPatchParams = new ArrayList<NameValuePair>();

	private final ArrayList<NameValuePair> mHeaderParams = new ArrayList<NameValuePair>();

	private final ArrayList<NameValuePair> mGetParams = new ArrayList<NameValuePair>();

	/**
	 * Set by setPostParams(null) to force a POST with an empty body whatever mRequestType holds; a
	 * later non-null setPostParams clears it.
	 */
	private boolean mUseEmptyPost;

	public HttpTaskNoAnswer(String url, int requestType) {
		mRequestType = requestType;
		mUrl = url;
	}

	public HttpTaskNoAnswer(String url) {
		this(url, -1);
	}

	/**
	 * Picks the body format from the first header named exactly Content-Type. If its value is
	 * application/json, each parameter value is parsed as JSON text and stored under its name, so
	 * (id, 5) and (ok, true) become {"id":5,"ok":true}; otherwise the parameters are form-encoded
	 * in UTF-8. Any failure, such as a value that is not valid JSON, is logged and null is
	 * returned as the entity.
	 */
	private HttpEntity createEntity(ArrayList<NameValuePair> params, ArrayList<NameValuePair> headers) {
		try {
			String contentType = null;
			if (headers != null) {
				for (NameValuePair headerParam : headers) {
					if (CONTENT_TYPE.equals(headerParam.getName())) {
						contentType = headerParam.getValue();
						break;
					}
				}
			}
			if (CONTENT_TYPE_JSON.equals(contentType) && params != null) {
				final JsonObject json = new JsonObject();
				for (NameValuePair param : params) {
					final JsonParser parser = new JsonParser();
					JsonElement value = parser.parse(param.getValue());
					json.add(param.getName(), value);
				}
				final StringEntity stringEntity = new StringEntity(json.toString(), ENCODING_UTF_8);
				stringEntity.setContentType(contentType);
				return stringEntity;
			} else {
				return new UrlEncodedFormEntity(params, ENCODING_UTF_8);
			}
		} catch (Exception e) {
			LogTv.e(this, e);
		}
		return null;
	}

	public static URI createUri(String url, List<? extends NameValuePair> params) {
		final List<NameValuePair> pairs = params == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(
				params);

		try {
			final URI uri = new URI(url);
			try {
				if (pairs.isEmpty()) {
					URLEncodedUtils.parse(uri, ENCODING_UTF_8);
					return uri;
				} else {
					pairs.addAll(URLEncodedUtils.parse(uri, ENCODING_UTF_8));
				}
			} catch (IllegalArgumentException e) {
				LogTv.e(TAG, e);
				// fallback: encode the whole query part
				final int index = url.indexOf("?");
				// index > 0 skips a URL that starts with '?'. If the URL has no usable '?',
				// execution falls through and the query is built from the given params alone,
				// because the parse failed before the existing pairs were merged.
				if (index > 0) {
					url = url.substring(0, index + 1) + URLEncoder.encode(url.substring(index + 1), ENCODING_UTF_8);
					return new URI(url);
				}
			}
			final String query = URLEncodedUtils.format(pairs, ENCODING_UTF_8);
			return URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getRawPath(), query,
					uri.getFragment());
		} catch (Exception e) {
			LogTv.e(TAG, e);
			return null;
		}

	}

	public <T extends NameValuePair> void addGetParam(T p) {
		mGetParams.add(p);
	}

	public void addGetParams(List<? extends NameValuePair> getParams) {
		mGetParams.addAll(getParams);
	}

	public void addHeaderParam(final String name, final String value) {
		mHeaderParams.add(new NameValuePair() {

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String getName() {
				return name;
			}
		});
	}

	public void addPatchParam(final String name, final String value) {
		mPatchParams.add(new NameValuePair() {

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String getName() {
				return String.valueOf(name);
			}
		});
	}

	public void addPostParam(final String name, final String value) {
		mPostParams.add(new NameValuePair() {

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String getName() {
				return String.valueOf(name);
			}
		});
	}

	public void addPostParams(List<? extends NameValuePair> postParams) {
		mPostParams.addAll(postParams);
	}

	public void addPutParam(final String name, final String value) {
		mPutParams.add(new NameValuePair() {

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String getName() {
				return String.valueOf(name);
			}
		});
	}

	/**
	 * Returns the live list, so changes made through it are used when the request is created.
	 */
	public ArrayList<NameValuePair> getGetParams() {
		return mGetParams;
	}

	public boolean hasPostParams() {
		return mPostParams != null && mPostParams.size() > 0;
	}

	/**
	 * Mirrors the method choice in onCreateHttpRequest and is true only when the request goes out
	 * as GET: no forced empty POST, not type -1 with post parameters, and a type outside 0–4, 6
	 * and 7.
	 */
	public boolean isHttpGet() {
		return !mUseEmptyPost && !(-1 == mRequestType && !mPostParams.isEmpty())
				&& (mRequestType < 0 || 5 == mRequestType || mRequestType > 7);
	}

	@Override
	protected HttpRequestBase onCreateHttpRequest() {
		try {
			// Query parameters go through HttpTaskCreateHelper.createUri, not this class's
			// createUri; a null URI makes this method return null.
			URI fullUri = HttpTaskCreateHelper.createUri(mUrl, mGetParams);
			if (fullUri == null) {
				return null;
			}
			HttpRequestBase mHttpRequestBase = null;

			int type = mRequestType;
			// Two rules turn the request into a POST. setPostParams(null) always does. Queued post
			// parameters do only while the type is -1, so an explicit type such as 0 keeps its
			// method and ignores mPostParams.
			if (mUseEmptyPost) {
				type = 6;
			}
			if (!mPostParams.isEmpty() && -1 == mRequestType) {
				type = 6;
			}
			switch (type) {
			case 0:
				mHttpRequestBase = new HttpPut(fullUri);
				// PUT and PATCH get a body only when their own lists are non-empty. POST always
				// gets one, so an empty POST sends an empty form, or {} with a JSON Content-Type.
				if (!mPutParams.isEmpty()) {
					final HttpPut put = (HttpPut) mHttpRequestBase;
					put.setEntity(createEntity(mPutParams, mHeaderParams));
				}
				break;
			case 1:
				mHttpRequestBase = new HttpDelete(fullUri);
				break;
			case 2:
				mHttpRequestBase = new HttpHead(fullUri);
				break;
			case 3:
				mHttpRequestBase = new HttpOptions(fullUri);
				break;
			case 4:
				mHttpRequestBase = new HttpTrace(fullUri);
				break;
			case 6:
				mHttpRequestBase = new HttpPost(fullUri);
				final HttpPost httpPost = (HttpPost) mHttpRequestBase;
				httpPost.setEntity(createEntity(mPostParams, mHeaderParams));
				break;
			case 7:
				mHttpRequestBase = new HttpPatch(fullUri);
				if (!mPatchParams.isEmpty()) {
					final HttpPatch patch = (HttpPatch) mHttpRequestBase;
					patch.setEntity(createEntity(mPatchParams, mHeaderParams));
				}
				break;
			default:
				mHttpRequestBase = new HttpGet(fullUri);
				break;

			}
			return mHttpRequestBase;
		} catch (Exception e) {
			LogTv.e(this, e);
			return null;
		}
	}

	@Override
	protected void onHttpRequestCreated(final HttpRequestBase request) {
		// setHeader replaces an earlier header of the same name, so for duplicate names the last
		// one added wins.
		for (NameValuePair header : mHeaderParams) {
			request.setHeader(header.getName(), header.getValue());
		}
		// Set after the caller's headers, so it replaces any Accept-Encoding added through the
		// header methods.
		request.setHeader(ACCEPT_ENCODING, COMPRESSION);

		// sVipHeader is inherited; X-User-VID is sent only when it is neither null nor empty.
		if (!TextUtils.isEmpty(sVipHeader)) {
			request.setHeader("X-User-VID", sVipHeader);
		}
	}

	public void setHeaderParams(Collection<? extends NameValuePair> headerParams) {
		mHeaderParams.addAll(headerParams);
	}

	public void setPostParams(Collection<? extends NameValuePair> params) {
		if (params != null) {
			mUseEmptyPost = false;
			mPostParams.addAll(params);
		} else {
			mUseEmptyPost = true;
		}
	}

	public void setRequestType(int requestType) {
		mRequestType = requestType;
	}

	public void addGetParam(final String name, final String value) {
		mGetParams.add(new NameValuePair() {

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public String getName() {
				return String.valueOf(name);
			}
		});

	}

	public void addHeaderParam(NameValuePair header) {
		mHeaderParams.add(header);
	}

	/**
	 * Status and response are ignored; the task only sends the request.
	 */
	@Override
	protected void onTaskComplete(int statusCode, HttpResponse response) {

	}

	/**
	 * Entity-enclosing request whose method is PATCH, used for type 7 so that a body can be
	 * attached.
	 */
	private static final class HttpPatch extends HttpEntityEnclosingRequestBase {

		public HttpPatch(URI uri) {
			setURI(uri);
		}

		public HttpPatch(String uri) {
			setURI(URI.create(uri));
		}

		public HttpPatch() {
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}

		private static final String METHOD_NAME = "PATCH";
	}

}
