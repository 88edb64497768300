/*
 * Adapts a base-library genre to the app's content interface and adds an optional image set that
 * takes part in equality, hashing and parcelling. Every image lookup goes through getImages, which
 * falls back to Images.EMPTY when no set is held, so callers never get a null map. The genre acts
 * as its own image map, and its name is also its title. Parcel writing and reading both handle the
 * superclass fields first and the image set second, and the two sides must keep that order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;

import java.util.List;

import rx.Observable;

public class SimpleGenre extends com.talnemex.baselib.mediacontent.simple.SimpleGenre implements IContent {

    /**
     * Optional. A null value means the genre has no images, and getImages then returns
     * Images.EMPTY instead.
     */
    protected Images images;

    public SimpleGenre(final String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // The superclass comparison runs first. The image check below can only narrow the result
        // further, and two null image sets count as equal.
        if (!super.equals(obj)) {
            return false;
        }
        SimpleGenre other = (SimpleGenre) obj;
        if (images == null) {
            if (other.images != null) {
                return false;
            }
        } else if (!images.equals(other.images)) {
            return false;
        }

        return true;
    }

    @Override
    public IImage getImage(final String key) {
        return getImages().getImage(key);
    }

    @Nullable
    @Override
    public ImageMap getImages() {
        return images == null ? Images.EMPTY : images;
    }

    @NonNull
    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public int hashCode() {
        // Multiplying by 1 leaves the superclass hash unchanged, so the result is that hash plus
        // the image-set hash. For example, a superclass hash of 7 with no images gives 7.
        final int prime = super.hashCode() * 1;
        int result = prime + (images == null ? 0 : images.hashCode());
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must come after super.writeToParcel, because the parcel constructor reads the superclass
        // fields before the image set.
        BaseParcelable.writeParcelableItem(images, flags, dest);
    }

    protected SimpleGenre(Parcel in) {
        super(in);
        images = BaseParcelable.<Images>readParcelableItem(in, Images.CREATOR);
    }

    /**
     * Tries the keys in order and stops at the first lookup whose result is not Image.EMPTY by
     * identity. For keys ("a", "b") where only "b" has an image, the result is b's image. A null
     * or empty key array yields Image.EMPTY. If no key matches, the lookup result for the last key
     * is returned.
     */
    @Override
    public IImage getImage(final String... key) {
        if (null == key) {
            return Image.EMPTY;
        }
        IImage img = Image.EMPTY;
        for(final String k : key) {
            img = getImages().getImage(k);
            if(Image.EMPTY != img) {
                break;
            }
        }
        return img;
    }

    /**
     * Shared genre with an empty name and no image set, so its image lookups all resolve through
     * Images.EMPTY.
     */
    public static final SimpleGenre EMPTY = new SimpleGenre("");

    public static final Parcelable.Creator<SimpleGenre> CREATOR = new Parcelable.Creator<SimpleGenre>() {
        public SimpleGenre createFromParcel(Parcel source) {
            return new SimpleGenre(source);
        }

        public SimpleGenre[] newArray(int size) {
            return new SimpleGenre[size];
        }
    };

	@Override
    public int describeContents() {
        // Returns the genre type constant from IBase as the description value.
        return IBase.TYPE_GENRE;
    }

    @Override
    public int getAccessLevel() {
        return 0;
    }

    @Override
    public AgeRestriction getAgeRestriction() {
        return null;
    }

    @NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        return null;
    }

    @NonNull
    @Override
    public List<? extends CertificationRating> getCertificationRatings() {
        return null;
    }

    @NonNull
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @NonNull
    @Override
    public Observable<Boolean> getFavouriteState() {
        return null;
    }

    @NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
        return null;
    }

    @NonNull
    @Override
    public ImageMap getImageMap() {
        // The genre itself serves as the image map, so map lookups reach getImage and, through it,
        // getImages.
        return this;
    }

    @NonNull
    @Override
    public RatingCompat getMediaRating() {
        return null;
    }

    @Override
    public int getPlanState() {
        return 0;
    }

    @NonNull
    @Override
    public String getProductionYear() {
        return null;
    }

    @Override
    public List<String> getSections() {
        return null;
    }

    @NonNull
    @Override
    public String getSubtitle() {
        return null;
    }

    @Nullable
    @Override
    public IImage getTvImage(int maxSize){
        return null;     
    }    

    @NonNull
    @Override
    public Observable<Boolean> setFavouriteState(boolean favouriteState) {
        return null;
    }
}
