/*
 * Contract for a country entry with an id, a display name and an alpha-2 code.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;

public interface Country {

    @NonNull
    String getId();

    @NonNull
    String getName();

    @NonNull
    String getAlpha2();

}
