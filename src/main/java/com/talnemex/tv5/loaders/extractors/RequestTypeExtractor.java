/*
 * Request type codes, plus shared extractors that return one fixed code for any arguments.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public interface RequestTypeExtractor {
    int PUT = 0;
    int DELETE = 1;
    int PATCH = 7;
    int POST = 6;
    int GET = 5;

    /**
     * DEFAULT returns -1, which matches none of the named codes; GET has no shared extractor here.
     */
    RequestTypeExtractor DEFAULT = new ConstRequestTypeExtractor(-1);
    RequestTypeExtractor PUT_EXTRACTOR = new ConstRequestTypeExtractor(PUT);
    RequestTypeExtractor DELETE_EXTRACTOR = new ConstRequestTypeExtractor(DELETE);
    RequestTypeExtractor PATCH_EXTRACTOR = new ConstRequestTypeExtractor(PATCH);
    RequestTypeExtractor POST_EXTRACTOR = new ConstRequestTypeExtractor(POST);

    int getRequestType(Bundle args);

}
