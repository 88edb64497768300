/*
 * Contract for a genre with an id, a name and an optional image map.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Genre {

    @NonNull
    String getId();

    @NonNull
    String getName();

    @Nullable
    ImageMap getImages();

}
