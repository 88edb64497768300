package com.talnemex.baselib.mediacontent;

/**
 * Score of a content item from one source, e.g. "imdb" or "kinopoisk".
 */
public interface Rating {

    String getSource();

    float getValue();

}
