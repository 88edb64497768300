/*
 * Gives the same request type for any arguments; RequestTypeExtractor builds its shared extractors
 * from it.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class ConstRequestTypeExtractor implements RequestTypeExtractor {

    public final int mRequestType;

    public ConstRequestTypeExtractor(int requestType) {
        mRequestType = requestType;
    }

    @Override
    public int getRequestType(Bundle args) {
        return mRequestType;
    }
}
