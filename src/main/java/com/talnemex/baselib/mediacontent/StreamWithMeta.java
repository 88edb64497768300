/*
 * Pairs a playable stream with optional metadata and a Bundle of arguments so the three travel
 * together through a Parcel. The parcel holds the stream, then the metadata, then the bundle, in
 * that fixed order.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StreamWithMeta<S extends MultimediaStream, M extends Parcelable> implements Parcelable {
    public static final Parcelable.Creator<StreamWithMeta> CREATOR = new Parcelable.Creator<StreamWithMeta>() {
        @Override
        public StreamWithMeta createFromParcel(Parcel in) {
            return new StreamWithMeta(in);
        }

        @Override
        public StreamWithMeta[] newArray(int size) {
            return new StreamWithMeta[size];
        }
    };
    private S stream;
    @Nullable
    private M meta;
    private Bundle args;

    public StreamWithMeta(@NonNull S stream, @Nullable M meta, @NonNull Bundle args) {
        this.stream = stream;
        this.meta = meta;
        this.args = args;
    }

    protected StreamWithMeta(Parcel in) {
        // Read order must match writeToParcel: stream, meta, then args.
        stream = in.readParcelable(StreamWithMeta.class.getClassLoader());
        meta = in.readParcelable(StreamWithMeta.class.getClassLoader());
        args = in.readBundle(StreamWithMeta.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Delegates to the stream, so the content flags are whatever the stream reports.
        return stream.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stream, flags);
        dest.writeParcelable(meta, flags);
        dest.writeBundle(args);
    }

    public S getStream() {
        return stream;
    }

    @Nullable
    public M getMeta() {
        return meta;
    }

    public Bundle getArgs() {
        return args;
    }

    public void setArgs(Bundle args) {
        // Replaces the whole argument bundle rather than merging into the existing one.
        this.args = args;
    }
}
