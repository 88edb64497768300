package com.talnemex.baselib.mediacontent;

import com.talnemex.baselib.parcelables.IImage;

/**
 * Images of an item looked up by type, e.g. "poster" or "logo". Implementations may answer a
 * missing type with an empty image or with null.
 */
public interface ImageMap {

    IImage getImage(String imageType);

    /**
     * Tries the types in order and returns the image of the first one that has one.
     */
    IImage getImage(String... typePreferences);

}
