package com.talnemex.baselib.mediacontent.simple;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.Genre;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.BaseParcelable;

/**
 * Genre known by its name alone: the name also serves as its id, and it has no images. Subclasses
 * append their fields to the parcel after the name.
 */
public class SimpleGenre extends BaseParcelable implements Genre {

    public static final Parcelable.Creator<SimpleGenre> CREATOR = new Parcelable.Creator<SimpleGenre>() {
        @Override
        public SimpleGenre createFromParcel(Parcel source) {
            return new SimpleGenre(source);
        }

        @Override
        public SimpleGenre[] newArray(int size) {
            return new SimpleGenre[size];
        }
    };

    private String name;

    public SimpleGenre(String name) {
        this.name = name;
    }

    protected SimpleGenre(Parcel in) {
        name = in.readString();
    }

    @NonNull
    @Override
    public String getId() {
        return getName();
    }

    @NonNull
    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @Nullable
    @Override
    public ImageMap getImages() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    /**
     * Equal only to an object of exactly the same class with the same name, so subclasses can
     * cast after this returns true.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final SimpleGenre other = (SimpleGenre) obj;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
