/*
 * Turns one bundle entry into a single comma-separated string, accepting a string list, a single
 * string or a string array.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArrayToStringExtractor implements ParamExtractor {

    private final String mKey;

    public ArrayToStringExtractor(String key) {
        mKey = key;
    }

    @Override
    public String extract(Bundle data) {
        final ArrayList<String> ids = getItems(data);
        return formatIds(ids);
    }

    protected String formatIds(List<String> ids) {
        // A null or empty list gives an empty string; ["a","b"] gives "a,b".
        if (ids == null || ids.isEmpty()) {
            return "";
        }

        return TextUtils.join(",", ids);
    }

    protected ArrayList<String> getItems(Bundle data) {
        // Tries a string list first, then a single string, then a string array, so a non-empty
        // single string is used before any array.
        ArrayList<String> ids = data.getStringArrayList(mKey);
        if (ids == null) {
            ids = new ArrayList<>();
            String id = data.getString(mKey);
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            } else {
                String[] array = data.getStringArray(mKey);
                if (array != null) {
                    Collections.addAll(ids, array);
                }
            }
        }
        // Never null; the list is empty when the key holds none of the three types.
        return ids;
    }
}
