/*
 * Contract for a person with an id, a full name and optional images.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Person {

    @NonNull
    String getId();

    @NonNull
    String getFullName();

    @Nullable
    ImageMap getImages();
}
