/*
 * Contract for a season with an id, name, number and year, and its list of episodes. Its type
 * parameters are passed through to Episode.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public interface SeasonWithEpisodes<T extends MultimediaStream, V extends Parcelable, C extends BaseItemsCollection> extends Parcelable {

    @NonNull
    String getSeasonID();

    @NonNull
    String getSeasonName();

    int getSeasonNumber();

    @NonNull
    String getYear();

    @NonNull
    List<? extends Episode<T, V, C>> getEpisodes();

}
