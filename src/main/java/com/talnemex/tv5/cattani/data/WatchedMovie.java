/*
 * A watched-history entry for a movie: the fields of BaseWatchedItem plus the Movie. In the Parcel
 * the superclass fields come first and the movie follows, and the private Parcel constructor reads
 * them in the same order. getItem exposes the movie as IContent. Equality and hashing build on the
 * superclass versions and add the movie, with an exact class match required.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;

public class WatchedMovie extends BaseWatchedItem {

    public static final int TYPE = 112;

    private Movie movie;

    @Override
    public int describeContents() {
        // Returns the type code 112.
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        BaseParcelable.writeParcelableItem(movie, flags, dest);
    }

    public static final Parcelable.Creator<WatchedMovie> CREATOR = new Parcelable.Creator<WatchedMovie>() {
        public WatchedMovie createFromParcel(Parcel in) {
            return new WatchedMovie(in);
        }

        public WatchedMovie[] newArray(int size) {
            return new WatchedMovie[size];
        }
    };

    private WatchedMovie(Parcel in) {
        super(in);
        // The movie is read after super(in) has consumed the base fields; this order must mirror
        // writeToParcel.
        movie = BaseParcelable.readParcelableItem(in, Movie.CREATOR);
    }

    public WatchedMovie() {
    }

    public IContent getItem() {
        // Returns null for an entry built with the no-arg constructor.
        return movie;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else {
            Class clazz = obj.getClass();
            // Exact class check, so subclasses never compare equal.
            if (WatchedMovie.class != clazz) {
                return false;
            } else {
                WatchedMovie other = (WatchedMovie) obj;
                // Null-safe movie comparison: two nulls match.
                if (this.movie == null) {
                    if (other.movie != null) {
                        return false;
                    }
                } else if (!this.movie.equals(other.movie)) {
                    return false;
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null movie adds 0 to the superclass hash.
        result = 31 * result + (this.movie == null ? 0 : this.movie.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Unlike the episode entry, this also shows the inherited id, progress and start date,
        // read through their getters.
        return "WatchedMovie [movie=" + movie + ", getId()=" + getId() + ", getProgress()=" + getProgress() + ", getStartDate()=" + getStartDate() + "]";
    }

}
