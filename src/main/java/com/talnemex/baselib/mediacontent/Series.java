package com.talnemex.baselib.mediacontent;

/**
 * A series: metadata like a film's, plus its seasons.
 */
public interface Series extends MovieMetadata {

    int getSeasonsCount();

}
