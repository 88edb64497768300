/*
 * Abstract record of one watched item, holding an id, a raw start timestamp string and the latest
 * playback offset. Almost every content accessor forwards to getItem(), which each subclass
 * supplies, so a watched entry can stand in wherever the wrapped content is expected. The start
 * date is parsed lazily from started_at and then cached. NEWER_FIRST_COMPARATOR orders entries by
 * that date. Parceling writes the base state, then id, started_at and the offset; the cached Date
 * is not written and is parsed again after a round trip.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.data.BaseItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;

public abstract class BaseWatchedItem
        extends BaseItem
        implements IWatched, IContent {
    /**
     * Shared stateless instance for sorting lists of IWatched by start date, most recent first.
     */
    public static final Comparator<IWatched> NEWER_FIRST_COMPARATOR = new ByDateComparator();

    /**
     * One formatter shared by every instance; its trailing Z field parses a numeric zone offset
     * rather than a literal "Z".
     */
    private static final SimpleDateFormat START_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private String id;

    private String started_at;

    private Date startDate;

    /**
     * Returned unchanged by getProgress.
     */
    private int latest_video_offset;

    public BaseWatchedItem() {
    }

    public int getProgress() {
        return latest_video_offset;
    }

    /**
     * Unwraps each entry's content item; a null list yields an empty list and null entries are
     * skipped. The cast to T is unchecked because of erasure, so a wrong T fails only where an
     * element is later used as T.
     */
    public static <T extends IContent> ArrayList<T> getItemsFromWatched(List<? extends IWatched> list) {
        // noinspection unchecked
        final ArrayList<T> result = new ArrayList<>();
        if (list != null) {
            for (IWatched watched : list) {
                if (watched != null) {
                    result.add((T) watched.getItem());
                }
            }
        }
        return result;
    }

    @Override
    public Date getStartDate() {
        // Parsing runs only while nothing is cached. If parsing fails, startDate stays null and
        // the next call tries again.
        if (startDate == null && started_at != null) {
            try {
                // Turns a trailing UTC "Z" into an explicit "+00:00" offset so the Z field can
                // parse it. It rewrites the stored field and replaces every "Z" in the string, and
                // that changed value is what equals, hashCode and writeToParcel see afterwards.
                started_at = started_at.replace("Z", "+00:00");
                startDate = START_DATE_FORMAT.parse(started_at);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return startDate;
    }

    @Override
    @NonNull
    public String getId() {
        return id != null ? id : "";
    }

    /**
     * From here on, each accessor calls getItem() and dereferences the result directly, so getItem
     * must not return null.
     */
    @Override
    public IImage getImage(String type) {
        return getItem().getImage(type);
    }

    @Override
    @Nullable
    public IImage getTvImage(int tvImageType) {
        return getItem().getTvImage(tvImageType);
    }

    @Override
    public IImage getImage(String... type) {
        return getItem().getImage(type);
    }

    @Override
    @NonNull
    public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
        return getItem().getGenres();
    }

    @Override
    @NonNull
    public List<? extends CertificationRating> getCertificationRatings() {
        return getItem().getCertificationRatings();
    }

    @Override
    @NonNull
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        return getItem().getAvailablePlans();
    }

    @Override
    public int getAccessLevel() {
        return getItem().getAccessLevel();
    }

    @Override
    public int getPlanState() {
        return getItem().getPlanState();
    }

    @Override
    @NonNull
    public RatingCompat getMediaRating() {
        return getItem().getMediaRating();
    }

    @Override
    @NonNull
    public String getSubtitle() {
        return getItem().getSubtitle();
    }

    @Override
    @NonNull
    public Observable<Boolean> setFavouriteState(boolean favourite) {
        return getItem().setFavouriteState(favourite);
    }

    @NonNull
    @Override
    public Observable<Boolean> getFavouriteState() {
        return getItem().getFavouriteState();
    }

    @Override
    public String getName() {
        return getItem().getName();
    }

    @NonNull
    @Override
    public String getDescription() {
        return getItem().getDescription();
    }

    @Override
    public int getDuration() {
        return getItem().getDuration();
    }

    @Override
    public List<String> getSections() {
        return getItem().getSections();
    }

    @NonNull
    @Override
    public ImageMap getImageMap() {
        return getItem().getImageMap();
    }

    @NonNull
    @Override
    public String getProductionYear() {
        return getItem().getProductionYear();
    }

    @NonNull
    @Override
    public String getTitle() {
        return getItem().getTitle();
    }

    @Override
    public AgeRestriction getAgeRestriction() {
        return getItem().getAgeRestriction();
    }

    /**
     * Supplies the wrapped content that all delegating accessors read.
     */
    public abstract IContent getItem();

    @Override
    public String toString() {
        return "BaseWatchedItem [id=" + id + ", started_at=" + started_at + ", startDate=" + startDate
                + ", latest_video_offset=" + latest_video_offset + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Includes the cached startDate, which stays null until getStartDate runs, and the raw
        // started_at, which getStartDate rewrites. The hash can therefore change after the first
        // getStartDate call.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + latest_video_offset;
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ((started_at == null) ? 0 : started_at.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseWatchedItem other = (BaseWatchedItem) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (latest_video_offset != other.latest_video_offset)
            return false;
        // Same fields as hashCode; the wrapped item from getItem is not compared.
        if (startDate == null) {
            if (other.startDate != null)
                return false;
        } else if (!startDate.equals(other.startDate))
            return false;
        if (started_at == null) {
            if (other.started_at != null)
                return false;
        } else if (!started_at.equals(other.started_at))
            return false;
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state comes first, then id, started_at and the offset. The protected Parcel
        // constructor must read them in this exact order.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(started_at);
        dest.writeInt(latest_video_offset);
    }

    protected BaseWatchedItem(Parcel in) {
        // Reads in the order writeToParcel wrote. startDate is left null and is parsed from
        // started_at on first use.
        super(in);
        id = in.readString();
        started_at = in.readString();
        latest_video_offset = in.readInt();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Comparators
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Comparator for sorting by date (newer first)
     */
    private static final class ByDateComparator implements Comparator<IWatched> {

        @Override
        public int compare(IWatched lhs, IWatched rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            // A null entry compares as smaller than any non-null entry, so nulls come first.
            if (lhs == null && rhs != null) {
                return -1;
            }
            if (lhs != null && rhs == null) {
                return 1;
            }
            final Date date1 = lhs.getStartDate();
            // A missing or unparsable date counts as time 0, so such entries sort after every
            // dated entry.
            final long time1 = date1 != null ? date1.getTime() : 0;

            final Date date2 = rhs.getStartDate();
            final long time2 = date2 != null ? date2.getTime() : 0;

            // The operands are swapped to sort newest first: with lhs at 100 ms and rhs at 200 ms,
            // comparing 200 to 100 gives 1, so rhs (the newer one) comes first.
            return Long.valueOf(time2).compareTo(Long.valueOf(time1));
        }
    }

}
