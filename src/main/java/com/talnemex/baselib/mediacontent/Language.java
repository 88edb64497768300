package com.talnemex.baselib.mediacontent;

/**
 * Language of a content item. Either value may be null.
 */
public interface Language {

    /**
     * Two-letter ISO 639-1 code, e.g. "ru".
     */
    String getIso2();

    String getName();

}
