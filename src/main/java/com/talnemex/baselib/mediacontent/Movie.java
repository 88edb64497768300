package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

/**
 * A film. The type parameters are the implementation's stream, meta and collection types, as for
 * Channel and Episode.
 */
public interface Movie<T extends MultimediaStream, V extends Parcelable, C extends BaseItemsCollection> extends MovieMetadata {

}
