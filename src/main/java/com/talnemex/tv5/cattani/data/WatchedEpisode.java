/*
 * A watched-history entry for an episode: the fields of BaseWatchedItem plus the Episode. In the
 * Parcel the superclass fields come first and the episode follows, and the private Parcel
 * constructor reads them back in that order. getItem exposes the episode as IContent. Equality
 * requires the superclass to agree, then an exact class match, then equal episodes, and the hash
 * code combines the superclass hash with the episode's.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;

public class WatchedEpisode extends BaseWatchedItem {

    public static final int TYPE = 113;

    private Episode episode;

    @Override
    public int describeContents() {
        // Returns the type code 113.
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        BaseParcelable.writeParcelableItem(episode, flags, dest);
    }

    public static final Parcelable.Creator<WatchedEpisode> CREATOR = new Parcelable.Creator<WatchedEpisode>() {
        public WatchedEpisode createFromParcel(Parcel in) {
            return new WatchedEpisode(in);
        }

        public WatchedEpisode[] newArray(int size) {
            return new WatchedEpisode[size];
        }
    };

    private WatchedEpisode(Parcel in) {
        super(in);
        // The episode is read after the base fields, in the same order as writeToParcel.
        episode = BaseParcelable.readParcelableItem(in, Episode.CREATOR);
    }

    public WatchedEpisode() {
    }

    public IContent getItem() {
        // Returns null for an entry built with the no-arg constructor.
        return episode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else {
            Class clazz = obj.getClass();
            // Exact class match, so a subclass instance never equals this one.
            if (WatchedEpisode.class != clazz) {
                return false;
            } else {
                WatchedEpisode other = (WatchedEpisode) obj;
                // Two null episodes count as equal; a null against a non-null episode does not.
                if (this.episode == null) {
                    if (other.episode != null) {
                        return false;
                    }
                } else if (!this.episode.equals(other.episode)) {
                    return false;
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null episode adds 0 to the superclass hash.
        result = 31 * result + (this.episode == null ? 0 : this.episode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Shows only the episode and none of the inherited fields.
        return "WatchedEpisode [episode=" + episode + "]";
    }

}
