/*
 * Reads a boolean as "true" or "false", with an optional default used when the key is missing.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class BoolExtractor implements ParamExtractor {
    private final String mKey;
    /**
     * Null when built without a default, which makes extract return null for a missing key.
     */
    private final Boolean mDefault;

    public BoolExtractor(String key) {
        this.mKey = key;
        this.mDefault = null;
    }

    public BoolExtractor(String key, boolean def) {
        this.mKey = key;
        mDefault = def;
    }

    @Override
    public String extract(Bundle data) {
        // A present key that holds no boolean still yields "false", because Bundle.getBoolean
        // falls back to false.
        if (data.containsKey(mKey)) {
            return String.valueOf(data.getBoolean(mKey));
        } else {
            return mDefault != null ? String.valueOf(mDefault) : null;
        }
    }
}
