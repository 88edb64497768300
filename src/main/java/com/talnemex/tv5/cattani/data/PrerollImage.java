/*
 * Describes a pre-roll image as an image plus an integer duration, carried across Parcels. A
 * shared EMPTY instance has a zero duration and no image. Equality and hashing use only these two
 * fields, not the parent item's.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;

public class PrerollImage extends BaseItem {
    public static final PrerollImage EMPTY = new PrerollImage();
    public static final Parcelable.Creator<PrerollImage> CREATOR = new Parcelable.Creator<PrerollImage>() {
        @Override
        public PrerollImage createFromParcel(Parcel source) {
            return new PrerollImage(source);
        }

        @Override
        public PrerollImage[] newArray(int size) {
            return new PrerollImage[size];
        }
    };
    private int duration;
    private Image image;

    public PrerollImage() {
    }

    public PrerollImage(Parcel source) {
        super(source);
        duration = source.readInt();
        image = BaseParcelable.readParcelableItem(source, Image.CREATOR);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class check keeps subclasses from comparing equal to a plain instance.
        if (o == null || PrerollImage.class != o.getClass()) return false;
        PrerollImage that = (PrerollImage) o;
        if (image == null) {
            if (that.image != null)
                return false;
        } else if (!image.equals(that.image))
            return false;
        return duration == that.duration;
    }

    public int getDuration() {
        return duration;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + duration;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
        BaseParcelable.writeParcelableItem(image, flags, dest);
    }
}
