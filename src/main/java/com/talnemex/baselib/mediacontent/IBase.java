/*
 * Base parcelable contract with id, description and name, plus integer type codes for the kinds of
 * content items.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcelable;

import androidx.annotation.NonNull;

public interface IBase extends Parcelable {

    int TYPE_CHANNEL = 101;
    int TYPE_MOVIE = 102;
    /**
     * TYPE_FILM duplicates TYPE_MOVIE (102) and TYPE_SERIAL duplicates TYPE_SERIES (103). A switch
     * over these codes can therefore list only one constant from each pair.
     */
    int TYPE_FILM = 102;
    int TYPE_SERIES = 103;
    int TYPE_SERIAL = 103;
    int TYPE_EMPTY = 104;
    int TYPE_EPISODE  = 105;
    /**
     * BaseItemsCollection.describeContents returns this value.
     */
    int TYPE_COLLECTION = 106;
    int TYPE_SHOW = 107;
    int TYPE_SEASON = 108;
    int TYPE_CONTENT_BUNDLE = 109;
    int TYPE_BANNER = 110;
    int TYPE_WATCHED_CHANNEL = 111;
    int TYPE_WATCHED_MOVIE = 112;
    int TYPE_WATCHED_EPISODE = 113;
    int TYPE_EVENT = 114;
    int TYPE_GENRE = 115;
    int TYPE_SHOW_ALL_CHANNELS = 116;
    int TYPE_SHOW_ALL_MOVIES = 117;
    int TYPE_SHOW_ALL_SERIES = 118;
    int TYPE_SHOW_ALL_COLLECTION = 119;
    int TYPE_OPTION = 120;
    int TYPE_EXTERNAL_RECOMMENDATION = 121;
    int TYPE_SHOW_MORE_WATCHED = 122;
    int TYPE_EXTRA_VIDEO = 123;
    int TYPE_SERIES_WITH_RENT = 124;

    @NonNull
    String getId();

    @NonNull
    String getDescription();

    String getName();
}
