/*
 * Contract for a production company with an id, a name, an original name and an image.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.IImage;

public interface ProductionCompany {

    @NonNull
    String getId();

    @NonNull
    String getName();

    @NonNull
    String getOriginalName();

    @NonNull
    IImage getImage();
}
