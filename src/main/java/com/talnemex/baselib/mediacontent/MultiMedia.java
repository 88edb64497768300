/*
 * Common contract for playable content items. It covers certification and media ratings, images,
 * description, duration, genres, titles, purchase plans, production year and an observable
 * favourite flag.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.parcelables.IImage;

import java.util.List;

import rx.Observable;

public interface MultiMedia extends Parcelable {

    /**
     * These kind codes start at 0 and are separate from the IBase type codes.
     */
    int CHANNEL   = 0;
    int MOVIE   = 1;
    int EVENT  = 2;

    @Override
    int describeContents();

    @NonNull
    List<? extends CertificationRating> getCertificationRatings();

    @NonNull
    RatingCompat getMediaRating();

    @NonNull
    ImageMap getImageMap();

    /**
     * May return null when no image exists for the given type.
     */
    @Nullable
    IImage getTvImage(int type);

    @NonNull
    String getDescription();

    int getDuration();

    @NonNull
    String getId();

    @NonNull
    List<? extends Genre> getGenres();

    @NonNull
    String getSubtitle();

    @NonNull
    String getTitle();

    @NonNull
    List<? extends Plan> getAvailablePlans();

    int getPlanState();

    @NonNull
    String getProductionYear();

    @NonNull
    Observable<Boolean> getFavouriteState();

    /**
     * Returns an rx Observable whose emissions report the outcome of the change.
     */
    @NonNull
    Observable<Boolean> setFavouriteState(boolean b);
}
