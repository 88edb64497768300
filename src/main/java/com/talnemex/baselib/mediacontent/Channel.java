/*
 * Contract for a live channel item: an EPG id, a catch-up period, a rating, a language and a live
 * preview image, added on top of the MultiMedia fields.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.IImage;

public interface Channel<T extends MultimediaStream, V extends Parcelable, C extends BaseItemsCollection> extends MultiMedia {

    @NonNull
    String getEpgId();

    long getCatchupPeriod();

    @NonNull
    Rating getRating();

    @NonNull
    Language getLanguage();

    @NonNull
    IImage getLivePreview();

}
