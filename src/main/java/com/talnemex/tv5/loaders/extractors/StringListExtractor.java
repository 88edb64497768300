/*
 * Returns the string list stored under the key; a null bundle or a missing list gives null.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.List;

public class StringListExtractor implements ArrayParamExtractor {
    private final String key;

    public StringListExtractor(String key) {
        this.key = key;
    }

    @Override
    public List<String> extract(Bundle data) {
        if (data == null) {
            return null;
        }
        return data.getStringArrayList(key);
    }
}
