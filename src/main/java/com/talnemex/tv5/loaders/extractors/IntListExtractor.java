/*
 * Converts an Integer list stored in the bundle into decimal strings, so [3, 10] becomes ["3",
 * "10"].
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class IntListExtractor implements ArrayParamExtractor {
    private final String key;

    public IntListExtractor(String key) {
        this.key = key;
    }

    @Override
    public List<String> extract(Bundle data) {
        if (data == null) {
            return null;
        }
        final List<String> result;
        final ArrayList<Integer> intList = data.getIntegerArrayList(key);
        // A missing or empty list and a null bundle all give null, not an empty list.
        if (intList == null || intList.isEmpty()) {
            result = null;
        } else {
            result = new ArrayList<String>(intList.size());
            for (Integer intValue : intList) {
                // A null element becomes the string "null" through String.valueOf.
                result.add(String.valueOf(intValue));
            }
        }
        return result;
    }
}
