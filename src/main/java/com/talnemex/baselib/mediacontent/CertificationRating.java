package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;

/**
 * Age certification of a content item. The tag is the printable mark, e.g. "16+".
 */
public interface CertificationRating {

    @NonNull
    String getTag();

}
