/*
 * Wraps a single URL string as an IImage. Every URL getter ends in getUrl, which maps a null url
 * to an empty string. Width, height and both refresh rates are constant 0, and isEmpty is constant
 * false. Only the url string goes into the Parcel.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class SimpleUrlImage extends BaseItem implements IImage {

    public static final Creator<SimpleUrlImage> CREATOR = new Creator<SimpleUrlImage>(){

        @Override
        public SimpleUrlImage createFromParcel(final Parcel parcel) {
            return new SimpleUrlImage(parcel);
        }

        @Override
        public SimpleUrlImage[] newArray(final int size) {
            return new SimpleUrlImage[size];
        }
    };

    /**
     * Built with the private no-argument constructor, so url stays null and getUrl returns "".
     * isEmpty still reports false for it.
     */
    public static final SimpleUrlImage EMPTY = new SimpleUrlImage();

    private String url;

    private SimpleUrlImage(){}

    protected SimpleUrlImage(final Parcel parcel) {
        url = parcel.readString();
    }

    public SimpleUrlImage(final String url) {
        this.url = url;
    }

    @Override
    public String getImageUrl() {
        return getUrl();
    }

    /**
     * Height, width and scale type are ignored. The same plain URL comes back for any size.
     */
    @Override
    public String getImageUrl(final int height, final int width) {
        return getUrl();
    }

    @Override
    public String getImageUrl(final int height, final int width, final ImageView.ScaleType scale) {
        return getUrl();
    }

    @Override
    public int getRefreshRate() {
        return 0;
    }

    @Override
    public int getRefreshRate(final TimeUnit timeUnit) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getOriginalWidth() {
        return 0;
    }

    @Override
    public int getOriginalHeight() {
        return 0;
    }

    @Override
    public String getTemplateUrl() {
        return getUrl();
    }

    @NonNull
    public String getUrl() {
        return url == null ? "" : url;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The raw field is written, not getUrl. A null url is read back as null, and getUrl then
        // turns it into "".
        dest.writeString(url);
    }
}
