/*
 * Describes a playable media stream by URL, protocol, subtitle address and log, and copies what a
 * player needs into a media info Bundle. Getters replace a missing log or protocol with default
 * objects, and a shared EMPTY instance holds blank values in place of null.
 */
package com.talnemex.tv5.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.mediacontent.MultimediaStream;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.tv5.data.interfaces.IMediaInfo;
import com.talnemex.tv5.data.interfaces.IStreamable;

public class Stream extends BaseItem implements IStreamable, IMediaInfo, MultimediaStream {

    private String url;
    private StreamProtocol protocol;
    private StreamLog log;
    private String subtitles;

    @Override
    public String toString() {
        return "Stream [url=" + url + ", protocol=" + protocol + "]";
    }

    /**
     * Built in the static block with empty strings, a default protocol and StreamLog.EMPTY, so its
     * getters return no nulls.
     */
    public static final Stream EMPTY;

    static {
        EMPTY = new Stream();
        EMPTY.url = "";
        EMPTY.protocol = new StreamProtocol();
        EMPTY.log = StreamLog.EMPTY;
        EMPTY.subtitles = "";
    }

    public StreamLog getLog() {
        if (log == null) return StreamLog.EMPTY;
        return log;
    }


    public Stream() {
        super();
    }

    /**
     * Sets only the URL; protocol and log fall back to defaults in their getters, while
     * getSubtitleHref returns null.
     */
    public Stream(final String url) {
        this.url = url;
    }

    /**
     * Writes url, protocol and subtitles in the order Stream(Parcel) reads them; the log is not
     * part of the parcel, so a restored stream reports StreamLog.EMPTY.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        BaseParcelable.writeParcelableItem(protocol, flags, dest);
        dest.writeString(subtitles);
    }

    private Stream(Parcel in) {
        super(in);
        this.url = in.readString();
        protocol = BaseParcelable.readParcelableItem(in, StreamProtocol.CREATOR);
        subtitles = in.readString();
    }

    public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {
        public Stream createFromParcel(Parcel source) {
            return new Stream(source);
        }

        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };

    @Override
    public int getProtocol() {
        return getStreamProtocol().getProtocol();
    }

    /**
     * A null protocol yields a fresh default on each call, which is not stored in the field.
     */
    public StreamProtocol getStreamProtocol() {
        if (protocol == null) return new StreamProtocol();
        return protocol;
    }

    @Override
    public String getStreamUrl() {
        return url;
    }

    public String getSubtitleHref() {
        return subtitles;
    }

    /**
     * Stores the URL, the subtitle address and the preferred audio language under fixed keys; an
     * empty or null preference falls back to rus.
     */
    @Override
    public void writeToMediaInfoBundle(Bundle mediaInfo) {

        mediaInfo.putString("url", getStreamUrl());
        mediaInfo.putString("subtitleHref", getSubtitleHref());

        String language = PlayerPreferencesHelper.getAudioTrackDefaultLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "rus";
        }
        mediaInfo.putString("activeLanguage", language);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((protocol == null) ? 0 : protocol.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    /**
     * Equality and hashCode use only url and protocol; subtitles and log are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (Stream.class != obj.getClass())
            return false;
        Stream other = (Stream) obj;
        if (protocol == null) {
            if (other.protocol != null)
                return false;
        } else if (!protocol.equals(other.protocol))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }


}
