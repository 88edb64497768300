/*
 * Result handler that stores a loaded page in the page cache under the key the HTTP task reported,
 * the same key ResultCatcher reads when an answer comes back not modified.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.app.IPageCacher;

import org.apache.http.HttpStatus;

public class ResultCacher implements HttpResultHandler {

    private static final String KEY_URL_CACHE = "urlCache";

    private final IPageCacher mPagesCache;

    public ResultCacher (IPageCacher pagesCache) {
        this.mPagesCache = pagesCache;
    }

    @Override
    public void handle(Context context, int statusCode, Bundle result, Bundle taskData, Bundle args) {
        // save data to cache
        if (mPagesCache != null && statusCode == HttpStatus.SC_OK) {
            // Only 200 responses are saved, and only when the task data holds a non-empty
            // "urlCache" key.
            String cacheKey = taskData.getString(KEY_URL_CACHE);
            if (!TextUtils.isEmpty(cacheKey)) {
                mPagesCache.savePage(cacheKey, result);
            }
        }
    }
}
