/*
 * Reads the request type as an int stored under the given key, falling back to GET (5) when it is
 * absent.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class ArgsRequestTypeExtractor implements RequestTypeExtractor {

    private final String mKey;

    public ArgsRequestTypeExtractor(String key) {
        mKey = key;
    }

    @Override
    public int getRequestType(Bundle args) {
        return args.getInt(mKey, GET);
    }
}
