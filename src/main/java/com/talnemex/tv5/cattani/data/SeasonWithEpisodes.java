/*
 * Pairs one Season with the episodes collected for it; episodes can arrive in several batches
 * through addEpisodes. The getters cover a missing season. The id and year fall back to "", and
 * the number becomes 1 when the season is absent or reports 0. A blank name is replaced by the
 * localised season label plus that number. Parcelling writes the base state, then the season
 * through BaseParcelable, then the typed episode list, and the private constructor reads them back
 * in that order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.data.BaseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SeasonWithEpisodes extends BaseItem implements com.talnemex.baselib.mediacontent.SeasonWithEpisodes<Stream, Meta, ItemsCollection> {

    public static final Parcelable.Creator<SeasonWithEpisodes> CREATOR =
            new Parcelable.Creator<SeasonWithEpisodes>() {

                @Override
                public SeasonWithEpisodes createFromParcel(final Parcel source) {
                    return new SeasonWithEpisodes(source);
                }

                @Override
                public SeasonWithEpisodes[] newArray(final int size) {
                    return new SeasonWithEpisodes[size];
                }
            };

    private final Season mSeason;
    /**
     * Starts empty in the public constructor. After unparcelling it holds whatever
     * createTypedArrayList produced, which is why getEpisodes checks for null.
     */
    private final ArrayList<Episode> mEpisodes;

    public SeasonWithEpisodes(final Season season) {
        mSeason = season;
        mEpisodes = new ArrayList<>();
    }

    private SeasonWithEpisodes(final Parcel source) {
        super(source);
        mSeason = BaseParcelable.readParcelableItem(source, Season.CREATOR);
        mEpisodes = source.createTypedArrayList(Episode.CREATOR);
    }

    /**
     * Appends each batch in call order without removing duplicates. A null batch is ignored.
     */
    public void addEpisodes(List<Episode> episodesPart) {
        if (episodesPart != null) {
            mEpisodes.addAll(episodesPart);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SeasonWithEpisodes other = (SeasonWithEpisodes) obj;
        if (mEpisodes == null) {
            if (other.mEpisodes != null) {
                return false;
            }
        } else if (!mEpisodes.equals(other.mEpisodes)) {
            return false;
        }
        if (mSeason == null) {
            if (other.mSeason != null) {
                return false;
            }
        } else if (!mSeason.equals(other.mSeason)) {
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public List<Episode> getEpisodes() {
        // Returns the stored list itself, not a copy, so changes made by the caller show up in
        // this object.
        return mEpisodes != null ? mEpisodes : Collections.<Episode>emptyList();
    }

    public Season getSeason() {
        return mSeason;
    }

    @NonNull
    @Override
    public String getSeasonID() {
        return mSeason == null ? "" : mSeason.getId();
    }

    @NonNull
    @Override
    public String getSeasonName() {
        // A null season is treated the same as a season with an empty name.
        final String seasonName = mSeason == null ? "" : mSeason.getName();
        if (TextUtils.isEmpty(seasonName)) {
            // For example, a blank name with season number 3 gives the localised "season" string
            // followed by " 3", formatted with the default locale.
            return String.format(Locale.getDefault(), "%s %d", TvApplication.getInstance().getString(R.string.season), getSeasonNumber());
        }
        return seasonName;
    }

    @Override
    public int getSeasonNumber() {
        // A season number of 0 counts as unset, so both a missing season and number 0 give 1.
        return  mSeason == null || mSeason.getNumber() == 0 ? 1 : mSeason.getNumber();
    }

    @NonNull
    @Override
    public String getYear() {
        return mSeason == null ? "" : String.valueOf(mSeason.getYear());
    }

    /**
     * Combines the same two fields that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mEpisodes == null) ? 0 : mEpisodes.hashCode());
        result = prime * result + ((mSeason == null) ? 0 : mSeason.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SeasonWithEpisodes [mSeason=" + mSeason + ", mEpisodes=" + mEpisodes + "]";
    }

    /**
     * The order here must match the Parcel constructor: base state, then season, then episodes.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        BaseParcelable.writeParcelableItem(mSeason, flags, dest);
        dest.writeTypedList(mEpisodes);
    }
}
