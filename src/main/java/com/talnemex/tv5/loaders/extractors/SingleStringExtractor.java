/*
 * Wraps the string stored under the key in a one-element list, or returns null when no string is
 * there.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public class SingleStringExtractor implements ArrayParamExtractor {
    private final String key;

    public SingleStringExtractor(String key) {
        this.key = key;
    }

    @Override
    public List<String> extract(Bundle data) {
        String str = data.getString(key);
        if(str != null){
            // The list from Collections.singletonList is immutable, so callers cannot add to it.
            return Collections.singletonList(str);
        } else {
            return null;
        }
    }
}
