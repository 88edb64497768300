/*
 * Builds download tasks from an argument Bundle, and builds request URIs. The createArgs overloads
 * pack a url, a request type and optional query and body pair lists into a Bundle. Each factory
 * reads the url and query pairs back, constructs the task, attaches a listener where it takes one,
 * and then calls fillParams for body pairs, headers and request type. The content factories pass
 * that same Bundle to the task as its extras, so whatever the task later writes there (status
 * code, cookie, cache key) lands in the caller's Bundle. createUrl and createUri merge a url's own
 * query with extra pairs into one URI and return null on failure.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.ParcNVPair;
import com.talnemex.utils.http.URLEncodedUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;

public class HttpTaskCreateHelper {
    private static final String ENCODING_UTF_8 = "UTF-8";
    private static final String TAG = HttpTaskCreateHelper.class.getCanonicalName();
    public static final String KEY_URL = "url";
    public static final String KEY_GET_PARAMS = "getParams";
    public static final String KEY_POST_PARAMS = "postParams";
    public static final String KEY_HEADER_PARAMS = "headerParams";
    public static final String KEY_REQUEST_TYPE = "request";
    /**
     * Key under which the ETag task looks up and stores validators; when it is absent, no
     * conditional headers are sent and nothing is stored.
     */
    public static final String KEY_URL_FOR_CACHE = "urlCache";
    /**
     * Filled in by the download task from the last Set-Cookie header of the response, in the same
     * extras Bundle.
     */
    public static final String KEY_COOKIE = "_cookie";

    /**
     * Used where the caller wants the raw ready callback with response, stream and extras. The
     * constructor passes request type -1, so the real type comes only from fillParams at the end.
     */
    public static HttpTaskDownloadCompression createContentTask(Bundle provider,
            OnDataLoadReadyListener onReadyListener) {
        String url = provider.getString(KEY_URL);
        List<? extends ParcNVPair> getParams = provider.getParcelableArrayList(KEY_GET_PARAMS);
        HttpTaskDownloadCompression dataSource = new HttpTaskDownloadCompression(url, provider);
        if (getParams != null && !getParams.isEmpty()) {
            dataSource.addGetParams(getParams);
        }
        dataSource.setOnReadyListener(onReadyListener);
        fillParams(dataSource, provider);
        return dataSource;
    }

    /**
     * Same construction, but the listener is wrapped in DataLoadReady, so it hears only about
     * failures and auth errors, never about a successful body.
     */
    public static HttpTaskDownloadCompression createContentTask(Bundle provider,
            final ContentDownloadEventsListener onDownLoadListener) {
        String url = provider.getString(KEY_URL);
        List<? extends ParcNVPair> getParams = provider.getParcelableArrayList(KEY_GET_PARAMS);
        HttpTaskDownloadCompression dataSource = new HttpTaskDownloadCompression(url, provider);
        if (getParams != null && !getParams.isEmpty()) {
            dataSource.addGetParams(getParams);
        }
        dataSource.setOnReadyListener(new DataLoadReady(onDownLoadListener));
        HttpTaskCreateHelper.fillParams(dataSource, provider);
        return dataSource;
    }

    /**
     * The one listener is used twice: wrapped for failures, and set directly as the cache listener
     * that a 304 reply goes to instead of the ready path. No validators are read or stored unless
     * a cache key is in the Bundle or set on the task later.
     */
    public static HttpTaskDownloadCompressionETag createContentETagTask(Bundle provider,
            final ContentDownloadCacheListener onDownLoadListener) {
        String url = provider.getString(KEY_URL);
        List<? extends ParcNVPair> getParams = provider.getParcelableArrayList(KEY_GET_PARAMS);
        HttpTaskDownloadCompressionETag dataSource = new HttpTaskDownloadCompressionETag(url, provider);
        if (getParams != null && !getParams.isEmpty()) {
            dataSource.addGetParams(getParams);
        }
        dataSource.setOnReadyListener(new DataLoadReady(onDownLoadListener));
        dataSource.setOnCacheListener(onDownLoadListener);
        fillParams(dataSource, provider);
        return dataSource;

    }

    /**
     * Unlike the content factories, the Bundle is not kept as extras: only its url, query pairs,
     * request type, body pairs and headers are copied into the task, and no listener is attached.
     */
    public static HttpTaskNoAnswer createNoAnswerTask(Bundle provider) {
        String url = provider.getString(KEY_URL);
        List<? extends ParcNVPair> getParams = provider.getParcelableArrayList(KEY_GET_PARAMS);
        int requestType = provider.getInt(KEY_REQUEST_TYPE, -1);
        HttpTaskNoAnswer dataSource = new HttpTaskNoAnswer(url, requestType);
        if (getParams != null && !getParams.isEmpty()) {
            dataSource.addGetParams(getParams);
        }

        fillParams(dataSource, provider);
        return dataSource;
    }

    /**
     * Turns the raw completion callback into onNeedAuth or onFailure calls. Example: a 200 reply
     * whose Content-Length is 2 arrives here with a null stream, because the download task treats
     * it as empty, so it is reported through onFailure.
     */
    private static class DataLoadReady implements OnDataLoadReadyListener {

        private final ContentDownloadEventsListener listener;

        public DataLoadReady(ContentDownloadEventsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDownloadComplete(int returnCode, HttpResponse response,
                InputStream inputStream, Bundle params) {
            // Successful responses are not reported here
            if ((returnCode == HttpStatus.SC_OK && inputStream !=
                    null) || returnCode == HttpStatus.SC_NO_CONTENT) {
                return;
            }
            try {
                // 401 and 403 both ask for authentication; every other code, including 304 or any
                // 5xx, counts as a failure.
                if (returnCode == HttpStatus.SC_UNAUTHORIZED || returnCode ==
                        HttpStatus.SC_FORBIDDEN) {
                    listener.onNeedAuth(params);
                } else
                    listener.onFailure(params);
            } catch (Exception e) {
                // If the listener throws while handling the result, the error is logged and
                // onFailure is called as a fallback, even when the exception came from onFailure
                // itself.
                LogTv.e(DataLoadReady.class.getCanonicalName(), e);
                listener.onFailure(params);
            }
        }
    }

    /**
     * Request type -1 here and in the other short overloads means none was chosen; createArgs
     * stores it anyway, so the key is always present.
     */
    public static Bundle createArtgs(String url) {
        return createArgs(url, null, null, -1);
    }

    public static Bundle createArgs(String url, List<? extends ParcNVPair> getParams,
            int requestType) {
        return createArgs(url, getParams, null, requestType);
    }

    public static Bundle createArtgs(String url, int requestType) {
        return createArgs(url, null, null, requestType);
    }

    public static Bundle createArgs(String url, List<? extends ParcNVPair> getParams) {
        return createArgs(url, getParams, null, -1);
    }

    public static Bundle createArgs(String url, List<? extends ParcNVPair> getParams,
            List<? extends ParcNVPair> postParams) {
        return createArgs(url, getParams, postParams, -1);
    }

    public static Bundle createArgs(String url, List<? extends ParcNVPair> getParams,
            List<? extends ParcNVPair> postParams, int requestType) {
        // Lists are copied because a Bundle stores only ArrayList. A null list leaves its key out,
        // which the readers here treat the same as an empty list.
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putInt(KEY_REQUEST_TYPE, requestType);

        if (getParams != null) {
            args.putParcelableArrayList(KEY_GET_PARAMS, new ArrayList<>(getParams));
        }

        if (postParams != null) {
            args.putParcelableArrayList(KEY_POST_PARAMS, new ArrayList<>(postParams));
        }

        return args;
    }

    /**
     * Empty or missing lists are skipped, so the task keeps whatever it already had. The request
     * type is always overwritten, with -1 when the key is absent. The query parameters are not
     * added here: each factory has added them already.
     */
    public static void fillParams(HttpTaskNoAnswer task, Bundle data) {

        List<? extends ParcNVPair> postParams = data.getParcelableArrayList(KEY_POST_PARAMS);

        if (postParams != null && !postParams.isEmpty()) {
            task.setPostParams(postParams);
        }
        task.setRequestType(data.getInt(KEY_REQUEST_TYPE, -1));
        List<? extends ParcNVPair> headers = data.getParcelableArrayList(KEY_HEADER_PARAMS);

        if (headers != null && !headers.isEmpty()) {
            task.setHeaderParams(headers);
        }
    }

    /**
     * Null is returned for a null Bundle or an empty url; a missing query list is treated as empty
     * before delegating to createUri.
     */
    public static URI createUrl(Bundle params) {
        if (params == null) {
            return null;
        }

        String url = params.getString(HttpTaskCreateHelper.KEY_URL);

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        List<? extends ParcNVPair> paramsLoaded = (params.getParcelableArrayList(HttpTaskCreateHelper.KEY_GET_PARAMS));
        if (paramsLoaded == null) {
            paramsLoaded = Collections.emptyList();
        }

        URI page = createUri(url, new ArrayList<>(paramsLoaded));

        if (page == null) {
            return null;
        }

        return page;
    }

    public static URI createUri(String url, List<? extends NameValuePair> paramsLoaded) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        List<NameValuePair> params;
        if (paramsLoaded == null) {
            params = new ArrayList<>();
        } else {
            params = new ArrayList<>(paramsLoaded);
        }
        try {
            URI page = new URI(url);
            try {
                if (params.isEmpty()) {
                    // Only validates the query of the given url
                    URLEncodedUtils.parse(page, ENCODING_UTF_8);
                    return page;
                } else {
                    params.addAll(URLEncodedUtils.parse(page, ENCODING_UTF_8));
                }
            } catch (IllegalArgumentException ex) {

                LogTv.e(TAG, ex);
                int pos = url.indexOf("?");
                if (pos > 0) {
                    String encodedStr = url.substring(0, pos + 1) +
                            URLEncoder.encode(url.substring(pos + 1), ENCODING_UTF_8);
                    return new URI(encodedStr);
                }
            }
            String query = URLEncodedUtils.format(params, ENCODING_UTF_8);

            return URIUtils.createURI(page.getScheme(), page.getHost(), page.getPort(),
                    page.getRawPath(), query, page.getFragment());
        } catch (Exception e) {
            LogTv.e(TAG, e);
        }
        return null;
    }

}
