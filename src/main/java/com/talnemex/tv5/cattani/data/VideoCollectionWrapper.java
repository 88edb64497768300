/*
 * Wraps a VideoCollection together with a selection flag so it can be used wherever an IContent is
 * expected. Almost every IContent method forwards unchanged to the wrapped collection and none
 * checks for null, so those calls fail on a wrapper built with the no-arg constructor, EMPTY
 * included. In a Parcel the wrapper is the collection followed by one byte for the flag, read back
 * in the same order. Equality looks only at the wrapped collection, so two wrappers that differ
 * only in their selection flag are equal.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;

import java.util.List;

import rx.Observable;

public class VideoCollectionWrapper extends BaseParcelable implements IContent {

    /**
     * Same value as VideoCollection.TYPE, so this code alone cannot tell a wrapper from a bare
     * collection.
     */
    public static final int TYPE = 106;
    public static final String EPG_ID = "_epg_id";

    /**
     * Built with the no-arg constructor, so its collection is null and any delegating getter
     * called on it dereferences null.
     */
    public static final VideoCollectionWrapper EMPTY = new VideoCollectionWrapper();

    public static final Parcelable.Creator<VideoCollectionWrapper> CREATOR = new Parcelable.Creator<VideoCollectionWrapper>() {
        @Override
        public VideoCollectionWrapper createFromParcel(Parcel in) {
            return new VideoCollectionWrapper(in);
        }

        @Override
        public VideoCollectionWrapper[] newArray(int size) {
            return new VideoCollectionWrapper[size];
        }
    };
    private VideoCollection mCollection;
    /**
     * Selection state travels with the Parcel but is left out of equals.
     */
    private boolean mSelected;

    public VideoCollectionWrapper(VideoCollection collection) {
        mCollection = collection;
    }

    public VideoCollectionWrapper(Parcel in) {
        // The collection is read first and the flag second, matching the order in writeToParcel.
        mCollection = BaseParcelable.readParcelableItem(in, VideoCollection.CREATOR);
        mSelected = in.readByte() != 0;
    }

    public VideoCollectionWrapper() {
    }

    @Override
    public int describeContents() {
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BaseParcelable.writeParcelableItem(mCollection, flags, dest);
        // The flag is written as a single byte of 1 or 0, and the reader treats any nonzero byte
        // as true.
        dest.writeByte(mSelected ? (byte) 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else {
            Class clazz = obj.getClass();
            // Exact class match, so instances of a subclass are never equal to this class;
            // VideoCollection itself uses instanceof instead.
            if (VideoCollectionWrapper.class != clazz) {
                return false;
            } else {
                VideoCollectionWrapper other = (VideoCollectionWrapper) obj;
                // Two wrappers with null collections count as equal.
                if (this.mCollection == null) {
                    if (other.mCollection != null) {
                        return false;
                    }
                } else if (!this.mCollection.equals(other.mCollection)) {
                    return false;
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The wrapped collection's hash is folded in with the 31 multiplier, and a null collection
        // adds 0.
        result = 31 * result + (this.mCollection == null ? 0 : this.mCollection.hashCode());
        return result;
    }

    /**
     * Can be null for wrappers built with the no-arg constructor.
     */
    public VideoCollection getCollection() {
        return mCollection;
    }

    @Override
    public int getAccessLevel() {
        // This and the IContent methods below pass straight through to mCollection.
        return mCollection.getAccessLevel();
    }

    @Override
    @NonNull
    public List<? extends CertificationRating> getCertificationRatings() {
        return mCollection.getCertificationRatings();
    }

    @NonNull
    @Override
    public RatingCompat getMediaRating() {
        return mCollection.getMediaRating();
    }

    @NonNull
    @Override
    public Observable<Boolean> setFavouriteState(boolean favouriteState) {
        return mCollection.setFavouriteState(favouriteState);
    }

    @NonNull
    @Override
    public Observable<Boolean> getFavouriteState() {
        return mCollection.getFavouriteState();
    }

    @Override
    @NonNull
    public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
        return mCollection.getGenres();
    }

    @Override
    @NonNull
    public String getId() {
        return mCollection.getId();
    }

    @Override
    public List<String> getSections() {
        // The wrapped collection's version returns a new empty list on each call.
        return mCollection.getSections();
    }

    @Nullable
    @Override
    public IImage getTvImage(int dpi) {
        return mCollection.getTvImage(dpi);
    }

    @Override
    public IImage getImage(String name) {
        return mCollection.getImage(name);
    }

    @Override
    public IImage getImage(String... images) {
        // The varargs array is passed through as it is, so the collection gets the same names in
        // the same order.
        return mCollection.getImage(images);
    }

    @NonNull
    @Override
    public String getTitle() {
        return mCollection.getTitle();
    }

    @NonNull
    @Override
    public String getSubtitle() {
        return mCollection.getSubtitle();
    }

    @NonNull
    @Override
    public String getDescription() {
        return mCollection.getDescription();
    }

    @Override
    public AgeRestriction getAgeRestriction() {
        return mCollection.getAgeRestriction();
    }

    @NonNull
    @Override
    public ImageMap getImageMap() {
        return mCollection.getImageMap();
    }

    @NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        return mCollection.getAvailablePlans();
    }

    @NonNull
    @Override
    public String getProductionYear() {
        return mCollection.getProductionYear();
    }

    @Override
    public int getDuration() {
        return mCollection.getDuration();
    }

    @Override
    public int getPlanState() {
        return mCollection.getPlanState();
    }

    @Override
    public String getName() {
        return mCollection.getName();
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        // Changes only the selection flag; it does not affect equals.
        mSelected = selected;
    }

}
