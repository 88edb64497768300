/*
 * Declares the string keys for media-info Bundle entries, such as titles, season and episode
 * numbers, stream URL, posters, track ids and the live flag. It also declares a method through
 * which a parcelable implementor writes its data into a caller-supplied Bundle. Writers and
 * readers must use these same constants for entries to match.
 */
package com.talnemex.tv5.data.interfaces;

import android.os.Bundle;
import android.os.Parcelable;

public interface IMediaInfo extends Parcelable {
    String KEY_TITLE = "title";
    String KEY_SERIES_TITLE = "series";
    String KEY_SUB_TITLE = "subtitle";
    String KEY_SERIES_SUBTITLE = "seriesSubtitle";
    String KEY_SUBTITLE_HREF = "subtitleHref";
    String KEY_ADDITIONAL_TITLE = "additionalTitle";
    String KEY_ADDITIONAL_SUBTITLE = "additionalSubtitle";
    String KEY_SEASON_NUMBER = "season";
    String KEY_EPISODE_NUMBER = "episode";


    String KEY_ID = "id";
    String KEY_LOGO = "logo";
    String KEY_STREAM_URL = "url";
    String KEY_V_POSTER = "v_poster";
    String KEY_H_POSTER = "poster";
    String KEY_OBJECT = "object";
    String KEY_ACTIVE_TRACK_IDS = "activeTrackIds";
    String KEY_ACTIVE_LANGUAGE = "activeLanguage";
    String KEY_IS_LIVE = "is_live";
    String KEY_SERVICES = "services";
    String KEY_SERIES_ID = "seriesId";


    void writeToMediaInfoBundle(Bundle mediaInfo);
}
