package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

/**
 * A playable stream of a content item: its url and the protocol it is delivered with.
 */
public interface MultimediaStream extends Parcelable {

    /**
     * Delivery protocol code: 1 for HLS, 2 for HDS, 0 when unknown.
     */
    int getProtocol();

    String getStreamUrl();

}
