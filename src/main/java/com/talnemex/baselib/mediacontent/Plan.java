/*
 * Contract for a purchase plan with images, an id, a price string, a plan type and an expiration
 * timestamp.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Plan {

    /**
     * Availability values and plan type values both use 0 to 2, so the same number means different
     * things. Only SVOD, TVOD and COMPLEX are covered by the Type annotation.
     */
    int NOT_AVAILABLE = 0;
    int AVAILABLE = 1;
    int PURCHASED = 2;

    int SVOD = 0;
    int TVOD = 1;
    int COMPLEX = 2;

    @NonNull
    ImageMap getImageMap();

    @NonNull
    String getId();

    @NonNull
    String getCostWithCurrency();

    @Type
    int getType();

    int getExpirationTimestamp();

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SVOD, TVOD, COMPLEX})
    @interface Type {

    }

}
