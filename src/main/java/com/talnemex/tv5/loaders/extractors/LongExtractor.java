/*
 * Reads a long as text, or null when the key is absent; a key of another type gives "0", because
 * Bundle.getLong falls back to 0.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class LongExtractor implements ParamExtractor {
    private final String mKey;

    public LongExtractor(final String key) {
        this.mKey = key;
    }

    @Override
    public String extract(Bundle data) {
        if (data.containsKey(mKey)) {
            return String.valueOf(data.getLong(mKey));
        }
        return null;
    }
}
