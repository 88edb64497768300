/*
 * Adds conditional GET to the gzip-aware download. Before the request, validators stored under the
 * extras' cache key are sent as If-None-Match and If-Modified-Since. After a 200 reply, the
 * reply's ETag and Last-Modified are stored under that key for next time. A 304 reply goes to the
 * cache listener instead of the normal ready path, and setting KEY_IGNORE_CACHING_HEADERS in the
 * extras turns all of this off.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.http.CachingHeaders.CachingHeaderData;
import com.talnemex.utils.http.OnCachedPageRecieveListener;

import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTaskDownloadCompressionETag extends HttpTaskDownloadCompression {
    protected static final String ETAG = "ETag";
    protected static final String LAST_MODIFIED = "Last-Modified";
    protected static final String IF_NONE_MATCH = "If-None-Match";
    protected static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private final CachingHeaders mCachingHeaders;
    private OnCachedPageRecieveListener mCacheListener;

    public static final String KEY_IGNORE_CACHING_HEADERS = "cachingHeadersIgnore";

    public HttpTaskDownloadCompressionETag(String url, Bundle extras) {
        super(url, extras);
        // The flag is read here at construction; when it is set, no store is fetched and
        // mCachingHeaders stays null.
        if (!getExtras().getBoolean(KEY_IGNORE_CACHING_HEADERS, false)) {
            mCachingHeaders = CachingHeaders.get();
        } else {
            mCachingHeaders = null;
        }
    }

    private String getUrlCacheKey() {
        Bundle extras = getExtras();
        return extras != null ? extras.getString(HttpTaskCreateHelper.KEY_URL_FOR_CACHE) : null;
    }

    @Override
    protected HttpRequestBase onCreateHttpRequest() {
        String key = getUrlCacheKey();

        // Only GET requests with a non-empty cache key get conditional headers, and each header is
        // skipped when its stored value is empty.
        if (!getExtras().getBoolean(KEY_IGNORE_CACHING_HEADERS, false) && !TextUtils.isEmpty(key)
                && isHttpGet()) {
            final CachingHeaderData data = mCachingHeaders.getData(key);
            if (data != null) {
                if (!TextUtils.isEmpty(data.etag)) {
                    addHeaderParam(IF_NONE_MATCH, data.etag);
                }

                if (!TextUtils.isEmpty(data.lastModified)) {
                    addHeaderParam(IF_MODIFIED_SINCE, data.lastModified);
                }
            }
        }

        return super.onCreateHttpRequest();
    }

    @Override
    protected void onTaskComplete(int returnCode, HttpResponse response) {
        // A 304 with a cache listener skips the parent entirely, so no status code or cookie is
        // written to the extras and the ready listener is not called. Without a cache listener, a
        // 304 takes the normal path, where the DataLoadReady wrapper reports it as a failure.
        if (returnCode == HttpURLConnection.HTTP_NOT_MODIFIED && mCacheListener != null) {
            mCacheListener.onCachedPageRecieve(getExtras());
        } else {
            super.onTaskComplete(returnCode, response);
        }

        String key = getUrlCacheKey();

        if (mCachingHeaders != null && !TextUtils.isEmpty(key) && returnCode == HttpURLConnection.HTTP_OK) {

            Header headerEtag = response.getFirstHeader(ETAG);

            Header headerLastModified = response.getFirstHeader(LAST_MODIFIED);

            // If the 200 reply has neither validator, or both are empty, null is passed to setTag
            // for the key.
            CachingHeaderData cachingHeader = null;

            if (headerEtag != null || headerLastModified != null) {

                String etag = null;

                if (headerEtag != null) {
                    etag = headerEtag.getValue();
                }
                String lastModified = null;
                if (headerLastModified != null) {
                    lastModified = headerLastModified.getValue();
                }

                if (!TextUtils.isEmpty(etag) || !TextUtils.isEmpty(lastModified)) {
                    cachingHeader = new CachingHeaderData(etag, lastModified);
                }
            }
            mCachingHeaders.setTag(key, cachingHeader);
        }

    }

    public void setOnCacheListener(OnCachedPageRecieveListener cacheListener) {
        mCacheListener = cacheListener;
    }

    /**
     * Writes into the shared extras, so it has to run before the request is created for the
     * conditional headers to be sent.
     */
    public void setUrlCacheKey(String key) {
        Bundle extras = getExtras();
        if (extras != null) {
            extras.putString(HttpTaskCreateHelper.KEY_URL_FOR_CACHE, key);
        }

    }

}
