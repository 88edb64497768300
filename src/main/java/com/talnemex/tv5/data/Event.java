/*
 * Models one programme guide entry on a channel: identifiers, texts, images, cast and a start/stop
 * time range, plus progress and state checks that compare that range with a caller's clock in
 * milliseconds. Times arrive either as strings in start_date/stop_date, which the private internal
 * getters parse on first use and cache in mStartDate/mStopDate, or as ready Date values from the
 * String constructor, createUnavailable or a parcel. Every time-based method, comparator, equals,
 * hashCode and toString reads the dates through those getters, so the cache is filled as a side
 * effect. Instances travel between components as a Parcelable with a fixed field order.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CastMember;
import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.Genre;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.Plan;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;

public class Event extends BaseParcelable implements com.talnemex.baselib.mediacontent.Event, IBase, ImageMap {


    private String id;
    private String channel_id;
    private String program_id;
    private String title;
    private String subtitle;
    private String description;
    private String episode_num;
    private String season_num;
    private ArrayList<EpgImage> images;
    private ArrayList<Person> persons;
    /**
     * Raw time strings, read only while the matching cached Date is still null.
     */
    private String start_date;
    private String stop_date;


    /**
     * Cache to avoid object creation every time. Caution, not thread safe.
     */
    private Date mStartDate;
    private Date mStopDate;

    public static final int TYPE = 114;

    /**
     * Shared instance built by the no-argument constructor, so every field, including both time
     * strings, is null.
     */
    public static final Event EMPTY = new Event();


    public Event() {
    }

    /**
     * Builds a placeholder covering a time span on a channel; the sentinel id is what
     * isUnavailable checks, and the dates go straight into the cache, so no string parsing
     * happens.
     */
    public static Event createUnavailable(Date startDate, Date endDate, String channelId) {
        Event result = new Event();
        result.mStartDate = startDate;
        result.mStopDate = endDate;
        result.channel_id = channelId;
        result.id = "id_unavailable";
        return result;
    }

    /**
     * Parses both date strings at once into the cache, so start_date and stop_date stay null;
     * episode, season and persons are left null.
     */
    public Event(String id, String channel_id, String program_id,
                 String title, String subtitle, String description,
                 ArrayList<EpgImage> images, String startDate, String endDate) {
        super();

        this.id = id;
        this.channel_id = channel_id;
        this.program_id = program_id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        mStartDate = DateFormatHelper.parseDateString(startDate);
        mStopDate = DateFormatHelper.parseDateString(endDate);
        this.images = images;
    }

    /**
     * This method sets a date only if it was not loaded before!
     */
    private Date getStartDateInternal() {
        // Parsing runs once while its result is non-null; a null result leaves the cache empty,
        // and the next call parses again.
        if (mStartDate == null) {
            mStartDate = DateFormatHelper.parseDateString(start_date);
        }
        return mStartDate;
    }

    /**
     * This method sets a date only if it was not loaded before!
     */
    private Date getEndDateInternal() {
        if (mStopDate == null) {
            mStopDate = DateFormatHelper.parseDateString(stop_date);
        }
        return mStopDate;
    }

    /**
     * With no rels this returns the first image; otherwise it tries each rel in order and stops at
     * the first result that is not, by identity, EpgImage.EMPTY. Because getImage(rel) ignores
     * rel, the result is always the first image or EMPTY, whatever rels are passed.
     */
    @Override
    public IImage getImage(String... rels) {
        if (rels == null || rels.length == 0) {
            return getFirstImage();
        } else {
            IImage current = EpgImage.EMPTY;
            for (String rel : rels) {
                current = getImage(rel);
                if (EpgImage.EMPTY != current) {
                    break;
                }
            }
            return current;
        }
    }

    /**
     * Only type 0 is served, with the same first image; any other type yields null.
     */
    @Override
    @Nullable
    public IImage getTvImage(int type) {
        return type == 0 ? getFirstImage() : null;
    }

    /**
     * Falls back to the shared EpgImage.EMPTY for a null or empty list, never null.
     */
    private EpgImage getFirstImage() {
        return (images != null && images.size() != 0) ? images.get(0) : EpgImage.EMPTY;
    }

    @Override
    public IImage getImage(String rel) {
        return getFirstImage();
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getChannelId() {
        return channel_id;
    }

    public String getProgramId() {
        return program_id;
    }

    @Override
    public Date getStartDate() {
        return getStartDateInternal();
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getEpisodeNum() {
        return episode_num;
    }

    @Override
    @NonNull
    public List<? extends CertificationRating> getCertificationRatings() {
        return null;
    }

    @Override
    @NonNull
    public List<? extends Genre> getGenres() {
        return null;
    }

    @Override
    @NonNull
    public ImageMap getImageMap() {
        return this;
    }

    @Override
    @NonNull
    public Observable<Boolean> setFavouriteState(boolean favouriteState) {
        return null;
    }

    @Override
    @NonNull
    public Observable<Boolean> getFavouriteState() {
        return null;
    }

    @Override
    @NonNull
    public RatingCompat getMediaRating() {
        return null;
    }

    @Override
    @NonNull
    public List<? extends Plan> getAvailablePlans() {
        return null;
    }

    @Override
    public int getPlanState() {
        return 0;
    }

    @Override
    @NonNull
    public String getProductionYear() {
        return null;
    }

    public String getSeasonNum() {
        return season_num;
    }

    /**
     * Fraction of the event elapsed at currentTime, clamped to 0..1: at or before the start it is
     * 0, at or after the end 1; otherwise start < currentTime < end, so the divisor is positive.
     * Example: start 1000, end 3000, currentTime 1500 gives 500 / 2000 = 0.25.
     */
    public float getProgress(long currentTime) {
        long startTime = getStartDateInternal().getTime();
        if (startTime >= currentTime) return 0.0f;
        long endTime = getEndDateInternal().getTime();
        if (endTime <= currentTime) return 1.0f;
        return (float) (currentTime - startTime) / (endTime - startTime);
    }

    /**
     * Scales the fraction to a length, e.g. 0.25 of 400 gives 100.
     */
    public float getProgress(long currentTime, float length) {
        return getProgress(currentTime) * length;
    }

    @Override
    public Date getEndDate() {
        return getEndDateInternal();
    }

    public ArrayList<Person> getPersons() {
        return persons;
    }

    /**
     * Returns a new list on each call, so callers may change it without touching persons; a null
     * or empty persons list gives a new empty list.
     */
    @Override
    public List<CastMember> getCastMembers() {
        if(persons != null && !persons.isEmpty()) {
            final ArrayList<CastMember> cast = new ArrayList<>();
            cast.addAll(persons);

            return cast;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Event [id=").append(id)
                .append(", channel_id=").append(channel_id)
                .append(", program_id=").append(program_id)
                .append(", title=").append(title)
                .append(", subtitle=").append(subtitle)
                .append(", start_date=").append(getStartDateInternal())
                .append(", stop_date=").append(getEndDateInternal())
                .append("]").toString();
    }

    /**
     * Hashes the same ten values that equals compares; images and persons take no part, and
     * reading the dates fills the cache.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((channel_id == null) ? 0 : channel_id.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((episode_num == null) ? 0 : episode_num.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((program_id == null) ? 0 : program_id.hashCode());
        result = prime * result + ((season_num == null) ? 0 : season_num.hashCode());
        result = prime * result + ((subtitle == null) ? 0 : subtitle.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((getStartDateInternal() == null) ? 0 : getStartDateInternal().hashCode());
        result = prime * result + ((getEndDateInternal() == null) ? 0 : getEndDateInternal().hashCode());
        return result;
    }

    /**
     * Requires the exact Event class, so a subclass instance never equals an Event; dates are read
     * through the internal getters, which parse stored strings as needed.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (Event.class != obj.getClass())
            return false;
        Event other = (Event) obj;
        if (channel_id == null) {
            if (other.channel_id != null)
                return false;
        } else if (!channel_id.equals(other.channel_id))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (episode_num == null) {
            if (other.episode_num != null)
                return false;
        } else if (!episode_num.equals(other.episode_num))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (!getStartDateInternal().equals(other.getStartDateInternal()))
            return false;
        if (!getEndDateInternal().equals(other.getEndDateInternal()))
            return false;
        if (program_id == null) {
            if (other.program_id != null)
                return false;
        } else if (!program_id.equals(other.program_id))
            return false;
        if (season_num == null) {
            if (other.season_num != null)
                return false;
        } else if (!season_num.equals(other.season_num))
            return false;
        if (subtitle == null) {
            if (other.subtitle != null)
                return false;
        } else if (!subtitle.equals(other.subtitle))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;

        return true;
    }

    @Override
    public int describeContents() {
        return TYPE;
    }

    /**
     * The write order of eight strings, start date, stop date, images, then persons is the read
     * order of Event(Parcel); changing one side alone shifts every later field. Dates come from
     * the internal getters, so string-only events are parsed before writing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(channel_id);
        dest.writeString(program_id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeString(episode_num);
        dest.writeString(season_num);

        writeDate(getStartDateInternal(), dest);
        writeDate(getEndDateInternal(), dest);

        dest.writeTypedList(images);
        dest.writeTypedList(persons);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Restores only the cached dates; start_date and stop_date stay null, so after unparcelling
     * the time range lives in mStartDate and mStopDate.
     */
    public Event(Parcel in) {
        id = in.readString();
        channel_id = in.readString();
        program_id = in.readString();
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();
        episode_num = in.readString();
        season_num = in.readString();

        mStartDate = readDate(in);
        mStopDate = readDate(in);

        images = in.createTypedArrayList(EpgImage.CREATOR);
        persons = in.createTypedArrayList(Person.CREATOR);

        // The raw strings logged here are still null at this point.
        LogTv.d("Event", "reading from parcel, title = ", title, " mStartDate = ", mStartDate, " mStopDate = ", mStopDate,
                " start_date = ", start_date, " stop_date = ", stop_date);
    }

    public long getStartTimestamp() {
        return getStartDate().getTime();
    }

    /**
     * Half-open check start <= now < end; a zero-length event, where start equals end, is never
     * current.
     */
    @Override
    public boolean isCurrent(long currentDate) {
        long startTimestamp = getStartTimestamp();
        long endTimestamp = getStopTimestamp();
        return startTimestamp != endTimestamp && startTimestamp <= currentDate && endTimestamp > currentDate;
    }

    /**
     * True only strictly after the end; at the exact end millisecond it is still false.
     */
    public boolean isFinished(long currentDate) {
        Date endDate = getEndDateInternal();
        return currentDate > endDate.getTime();
    }

    /**
     * Closed check start <= now <= end, so unlike isCurrent it accepts the end millisecond and
     * zero-length events. Example: start 1000, end 1000, now 1000 is in progress but not current.
     */
    public boolean isInProgress(long currentDate) {
        Date endDate = getEndDateInternal();
        long endDateTime = endDate.getTime();
        long startDateTime = getStartDateInternal().getTime();
        LogTv.d("Event", " isInProgress: title = ", title, " start_date = ", start_date, " startTime =  ", startDateTime,
                " stop_date = ", stop_date, " endTime = ", endDateTime, " timestamp = ", currentDate);
        if (currentDate > endDateTime) {
            return false;
        }
        return currentDate >= startDateTime;
    }

    /**
     * Detects placeholders made by createUnavailable through the sentinel id; a null id yields
     * false.
     */
    public boolean isUnavailable() {
        return "id_unavailable".equals(getId());
    }

    /**
     * Ascending order by start millis; Long.compare avoids the overflow a subtraction of two longs
     * could hit.
     */
    private static final class StartDateComparator implements Comparator<Event> {

        @Override
        public int compare(Event lhs, Event rhs) {
            return Long.compare(lhs.getStartDateInternal().getTime(), rhs.getStartDateInternal().getTime());
        }
    }

    private static final class EndDateComparator implements Comparator<Event> {
        @Override
        public int compare(Event lhs, Event rhs) {
            return Long.compare(lhs.getEndDateInternal().getTime(), rhs.getEndDateInternal().getTime());
        }
    }

    /**
     * Shared stateless comparators; sorting with them parses and caches each event's dates.
     */
    public static final Comparator<Event> COMPARATOR_START = new StartDateComparator();

    public static final Comparator<Event> COMPARATOR_STOP = new EndDateComparator();

    /**
     * Millisecond form of the stop date, read through the same cache as getEndDate.
     */
    public long getStopTimestamp() {
        return getStopDate().getTime();
    }

    public Date getStopDate() {
        return getEndDateInternal();
    }

    @Override
    public int getDuration() {
        return 0;
    }

}
