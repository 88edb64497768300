/*
 * Reads a string under a key and falls back to the given default only when the key is absent.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class StringExtractor implements ParamExtractor {
    private final String mKey;
    private final String mDefault;

    public StringExtractor(final String key) {
        this(key, null);
    }

    public StringExtractor(final String key, final String def) {
        this.mKey = key;
        this.mDefault = def;
    }

    @Override
    public String extract(Bundle data) {
        // A present key mapped to null or to a non-string returns null, not the default.
        if (data.containsKey(mKey)) {
            return data.getString(mKey);
        } else {
            return mDefault;
        }
    }
}
