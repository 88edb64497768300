/*
 * Reads an int as text, or null when the key is absent.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class IntExtractor implements ParamExtractor {
    private final String mKey;

    public IntExtractor(final String key) {
        this.mKey = key;
    }

    @Override
    public String extract(Bundle data) {
        // A key holding another type gives "0", because Bundle.getInt falls back to 0.
        if (data.containsKey(mKey)) {
            return String.valueOf(data.getInt(mKey));
        }
        return null;
    }
}
