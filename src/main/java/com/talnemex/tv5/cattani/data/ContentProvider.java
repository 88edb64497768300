/*
 * Content provider entry that adds a background colour and a studio-logo flag to the image data of
 * BaseDataImages, and travels as a Parcelable.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ContentProvider extends BaseDataImages {
    /**
     * Shared instance built with the private constructor, with no colour and the flag set to
     * false.
     */
    public static final ContentProvider EMPTY = new ContentProvider();

    private String background_color;
    private boolean show_studio_logo;

    private ContentProvider() {
    }

    /**
     * Never null: a missing colour reads as an empty string.
     */
    @NonNull
    public String getBackgroundColor() {
        return background_color == null ? "" : background_color;
    }

    public boolean getShowStudioLogo() {
        return show_studio_logo;
    }

    /**
     * The flag is stored as one byte, 1 or 0, after the base-class data. The Parcel constructor
     * reads any non-zero byte back as true.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(background_color);
        dest.writeByte((byte) (show_studio_logo ? 1 : 0));
    }

    protected ContentProvider(final Parcel in) {
        super(in);
        background_color = in.readString();
        show_studio_logo = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ContentProvider> CREATOR = new Parcelable.Creator<ContentProvider>() {
        @Override
        public ContentProvider createFromParcel(Parcel source) {
            return new ContentProvider(source);
        }

        @Override
        public ContentProvider[] newArray(int size) {
            return new ContentProvider[size];
        }
    };
}
