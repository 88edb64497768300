package com.talnemex.libmediaroute.tv5;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.interfaces.IMediaInfo;

/**
 * Content the player page casts, as its data writes itself into the media info bundle: what it
 * is, its title and, for the receiver, its stream services.
 */
public final class TestContent implements IMediaInfo {

    /**
     * The stream services of the content (sent to the receiver as JSON).
     */
    static final class Services implements Parcelable {
        final String heartbeat;

        Services(String heartbeat) {
            this.heartbeat = heartbeat;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(heartbeat);
        }
    }

    private final String mObject;
    private final String mId;
    private final String mTitle;
    private final boolean mLive;

    public TestContent(String object, String id, String title, boolean live) {
        mObject = object;
        mId = id;
        mTitle = title;
        mLive = live;
    }

    @Override
    public void writeToMediaInfoBundle(Bundle mediaInfo) {
        mediaInfo.putString(KEY_OBJECT, mObject);
        mediaInfo.putString(KEY_ID, mId);
        mediaInfo.putString(KEY_TITLE, mTitle);
        mediaInfo.putBoolean(KEY_IS_LIVE, mLive);
        mediaInfo.putParcelable(KEY_SERVICES, new Services("http://127.0.0.1:18080/heartbeat"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mObject);
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeInt(mLive ? 1 : 0);
    }
}
