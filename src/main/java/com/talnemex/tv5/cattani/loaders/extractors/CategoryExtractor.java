/*
 * Reads a category string from the bundle under the configured key. It passes the value through
 * only when it is collections, movies, series or channels. Any other value yields null.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.loaders.extractors.ParamExtractor;

public class CategoryExtractor implements ParamExtractor {

    private final String mKey;

    public CategoryExtractor(final String key) {
        mKey = key;
    }

    @Override
    public String extract(final Bundle bundle) {
        final String category = bundle.getString(mKey);
        // TextUtils.isEmpty covers both a missing key, which gives null, and an empty string, so
        // neither reaches the comparisons.
        if (TextUtils.isEmpty(category)) {
            return null;
        } else if ("collections".equals(category)) {
            return "collections";
        } else if ("movies".equals(category)) {
            return "movies";
        } else if ("series".equals(category)) {
            return "series";
        } else if ("channels".equals(category)) {
            return "channels";
        } else {
            return null;
        }
    }
}
