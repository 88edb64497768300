/*
 * Contract for one episode of a series. It exposes the season and episode numbers, release date,
 * parent series, original name, quotes, an upcoming flag and watch progress as a percentage.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public interface Episode<T extends MultimediaStream, V extends Parcelable, C extends BaseItemsCollection> extends MultiMedia {

    int getSeasonNumber();

    int getEpisodeNumber();

    @NonNull
    String getReleaseDate();

    @NonNull
    Series getSeries();

    @NonNull
    String getOriginalName();

    @NonNull
    List<? extends Quote> getQuotes();

    boolean isSoon();

    float getWatchProgressInPercents();

}
