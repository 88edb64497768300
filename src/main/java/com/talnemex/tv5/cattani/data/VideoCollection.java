/*
 * A video collection record that adds one field, a content provider id, to the fields and images
 * inherited from BaseDataImages, and can be sent through an Android Parcel. Writing lets the
 * superclass write its fields first and then appends the id; the Parcel constructor reads them
 * back in the same order, so the two must change together. Two factory methods build a collection
 * from a title, with or without an id. Equality and hashing extend the superclass versions with
 * the provider id.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoCollection extends BaseDataImages implements IContent {

    public static final int TYPE = 106;

    private String content_provider_id;

    public static final VideoCollection EMPTY = new VideoCollection();

    @Override
    public int describeContents() {
        // Returns the type code 106, which VideoCollectionWrapper.TYPE also uses.
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The id goes after the superclass fields; the Parcel constructor reads it after
        // super(in), and changing either order would shift every value read.
        dest.writeString(content_provider_id);
    }

    public static final Parcelable.Creator<VideoCollection> CREATOR = new Parcelable.Creator<VideoCollection>() {
        @Override
        public VideoCollection createFromParcel(Parcel in) {
            return new VideoCollection(in);
        }

        @Override
        public VideoCollection[] newArray(int size) {
            return new VideoCollection[size];
        }
    };

    public VideoCollection(Parcel in) {
        super(in);
        this.content_provider_id = in.readString();
    }

    public VideoCollection() {
    }

    public String getContentProviderId() {
        // A null id is returned as an empty string, but equals and hashCode use the raw field, so
        // a null id and an empty id are not equal.
        return content_provider_id != null ? content_provider_id : "";
    }

    public static VideoCollection createCollection(String id, String title) {
        final VideoCollection videoCollection = new VideoCollection();
        videoCollection.name = title;
        videoCollection.id = id;
        return videoCollection;
    }

    /**
     * No id is assigned here, so id keeps whatever value the no-arg constructor leaves.
     */
    public static VideoCollection createCollection(String title) {
        final VideoCollection videoCollection = new VideoCollection();
        videoCollection.name = title;
        return videoCollection;
    }

    @Override
    public ArrayList<String> getSections() {
        // Each call returns a new empty list, so a collection reports no sections.
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoCollection)) return false;
        if (!super.equals(o)) return false;

        VideoCollection that = (VideoCollection) o;

        // Null-safe comparison: two null ids match, and a null against a non-null id does not.
        if (content_provider_id != null ? !content_provider_id.equals(that.content_provider_id) : that.content_provider_id != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Standard 31-multiplier combination; a null id adds 0.
        result = 31 * result + (content_provider_id != null ? content_provider_id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VideoCollection [BaseDataImages=" + super.toString() + ", content_provider_id=" + content_provider_id + "]";
    }

}
