package com.talnemex.baselib.mediacontent;

/**
 * Entry of the user's viewing history.
 */
public interface WatchedItem extends MultiMedia {

}
