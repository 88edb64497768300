/*
 * Collects the outcome of one HTTP task through its three listener callbacks and exposes it to
 * LoaderTask after the task has run. A fresh response is parsed from JSON into a Bundle. A
 * not-modified answer is served from the page cache by the task's cache key, and a connection
 * failure only records an error code. Parse failures are split into HTML and JSON syntax errors by
 * the response Content-Type.
 */
package com.talnemex.tv5.loaders;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.talnemex.tv5.api.BundleWrapper;
import com.talnemex.tv5.api.Page;
import com.talnemex.tv5.api.PageDeserializer;
import com.talnemex.tv5.app.IPageCacher;
import com.talnemex.tv5.app.parsers.JsonParser;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnCachedPageRecieveListener;
import com.talnemex.utils.http.OnConnectionErrorListener;
import com.talnemex.utils.http.OnDataLoadReadyListener;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ResultCatcher implements OnDataLoadReadyListener, OnCachedPageRecieveListener, OnConnectionErrorListener {

    private static final String KEY_URL_CACHE = "urlCache";

    private final JsonParser<Page> mJsonParser;
    private final IPageCacher mPagesCache;
    private final PageDeserializer mPageDeserializer;

    /**
     * Stays 0 until an error path sets one of LoaderTask's error codes.
     */
    private int mErrorType;
    private int mStatusCode;
    private Bundle mResult;
    private Bundle mTaskExtra;

    ResultCatcher(JsonParser<Page> jsonParser, IPageCacher pagesCache, PageDeserializer pageDeserializer) {
        this.mJsonParser = jsonParser;
        this.mPagesCache = pagesCache;
        this.mPageDeserializer = pageDeserializer;
    }

    /**
     * True only when the entity has a Content-Type that lacks "application/json", for example
     * "text/html; charset=utf-8"; a missing entity or header gives false, so the caller reports a
     * JSON syntax error.
     */
    private boolean isNoMoneyOrBadResponseError (HttpResponse response) {
        LogTv.e(this, "Entity", response.getEntity());
        if (response.getEntity() != null && response.getEntity().getContentType() != null) {
            LogTv.e(this, "Content-Type", response.getEntity().getContentType().getValue());
        }
        boolean isHtmlRecieved = (response.getEntity() != null && response.getEntity().getContentType() != null
                && !response.getEntity().getContentType().getValue().contains("application/json"));
        if (isHtmlRecieved) {
            LogTv.e(this, "Received LoaderTask.ERROR_HTML_RECEIVED");
        }
        return isHtmlRecieved;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public Bundle getResult() {
        // Never returns null: with no download and no cached page, as after a connection error, a
        // new empty Bundle is returned.
        return mResult == null ? new Bundle() : mResult;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Bundle getTaskExtras() {
        return mTaskExtra;
    }

    @Override
    public void onCachedPageRecieve(Bundle taskExtra) {
        mStatusCode = HttpStatus.SC_NOT_MODIFIED;
        mTaskExtra = taskExtra;
        // 304 is recorded even when no cached page is found, which leaves mResult null; no
        // "http_status_code" is added on this path.
        String cacheKey = taskExtra.getString(KEY_URL_CACHE);
        if (mPagesCache != null && !TextUtils.isEmpty(cacheKey)) {
            mResult = mPagesCache.getPage(cacheKey);
        }
    }

    @Override
    public void onConnectionError() {
        mErrorType = LoaderTask.ERROR_NO_CONNECTION;
    }

    @Override
    public void onDownloadComplete(int statusCode, HttpResponse response, InputStream in, Bundle taskData) {
        mStatusCode = statusCode;
        mTaskExtra = taskData;
        if (in != null) {
            try {
                BundleWrapper wrap = mJsonParser.parse(in);
                mResult = wrap.getBundle();
            } catch (JsonSyntaxException | IllegalStateException e) {
                e.printStackTrace();
                // Syntax and state errors become ERROR_HTML_RECEIVED or ERROR_JSON_SYNTAX, chosen
                // by the Content-Type.
                mErrorType =
                        (isNoMoneyOrBadResponseError(response)) ?
                                LoaderTask.ERROR_HTML_RECEIVED : LoaderTask.ERROR_JSON_SYNTAX;
            }
            catch (Exception e) {
                // Other failures set an error only for non-JSON content; otherwise the error code
                // stays 0 and the empty page below is used.
                if (isNoMoneyOrBadResponseError(response)) {
                    mErrorType = LoaderTask.ERROR_HTML_RECEIVED;
                }
                LogTv.e(this, e);
            }
        }
        // Falls back to the deserializer's empty page, or to an empty Bundle, so every completed
        // download, even a failed one, gives a result carrying its status code.
        if (mResult == null) {
            BundleWrapper empty = mPageDeserializer.createEmpty();
            mResult = empty != null && empty.getBundle() != null ? empty.getBundle() : new Bundle();
        }
        mResult.putInt("http_status_code", statusCode);
    }

}
