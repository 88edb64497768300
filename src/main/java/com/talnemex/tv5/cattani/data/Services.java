/*
 * Groups service settings for the app: a heartbeat configuration, an analytics configuration, and
 * a timestamp and duration stored as plain longs. The time getters treat the stored values as
 * milliseconds and convert them to whatever TimeUnit the caller asks for. A missing heartbeat is
 * replaced by Heartbeat.EMPTY, while a missing analytics object comes back as null. Parcelling
 * writes the base state, both nested objects through BaseParcelable, then the two longs.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;
import com.talnemex.tv5.data.services.AnalyticsV2;
import com.talnemex.tv5.data.services.Heartbeat;

import java.util.concurrent.TimeUnit;

public class Services extends BaseItem {

    public static final Services EMPTY = new Services();

    public static final Parcelable.Creator<Services> CREATOR = new Parcelable.Creator<Services>() {

        @Override
        public Services createFromParcel(final Parcel source) {
            return new Services(source);
        }

        @Override
        public Services[] newArray(final int size) {
            return new Services[size];
        }

    };

    private Heartbeat heartbeat;
    private AnalyticsV2 analytics_v2;
    /**
     * Milliseconds, judging by the conversions in getTimeStamp and getDuration.
     */
    private long timestamp;
    private long duration;

    public Services() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; the two nested objects go through
     * BaseParcelable.
     */
    private Services(final Parcel source) {
        super(source);
        heartbeat = BaseParcelable.readParcelableItem(source, Heartbeat.CREATOR);
        analytics_v2 = BaseParcelable.readParcelableItem(source, AnalyticsV2.CREATOR);
        timestamp = source.readLong();
        duration = source.readLong();
    }

    /**
     * Compares heartbeat, timestamp and duration. analytics_v2 does not affect equality, and
     * hashCode uses the same three fields.
     */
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
        Services other = (Services) obj;
        if (heartbeat == null) {
            if (other.heartbeat != null) {
                return false;
            }
        } else if (!heartbeat.equals(other.heartbeat)) {
            return false;
        }
        if (timestamp != other.timestamp) {
            return false;
        }
        if (duration != other.duration) {
            return false;
        }
        return true;
    }

    /**
     * Can return null, unlike getHeartbeat, which substitutes Heartbeat.EMPTY.
     */
    @Nullable
    public AnalyticsV2 getAnalytics() {
        return analytics_v2;
    }
    
    /**
     * TimeUnit.convert truncates toward zero. For example, 90000 ms asked for in SECONDS gives 90,
     * and 1500 ms gives 1.
     */
    public long getDuration(TimeUnit timeUnit) {
        return timeUnit.convert(duration, TimeUnit.MILLISECONDS);
    }

    public Heartbeat getHeartbeat() {
        return (heartbeat == null) ? Heartbeat.EMPTY : heartbeat;
    }

    /**
     * Converts the stored milliseconds the same way as getDuration, for example 120000 in MINUTES
     * gives 2.
     */
    public long getTimeStamp(TimeUnit timeUnit) {
        return timeUnit.convert(timestamp, TimeUnit.MILLISECONDS);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((heartbeat == null) ? 0 : heartbeat.hashCode());
        // Long.hashCode folds the upper and lower 32 bits together, so large timestamps still
        // affect the result.
        result = prime * result + Long.valueOf(timestamp).hashCode();
        result = prime * result + Long.valueOf(duration).hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "Services [heartbeat=" + heartbeat + " timestamp=" + timestamp + " duration=" + duration + "]";
    }

    /**
     * The order must match the Parcel constructor: base state, heartbeat, analytics, timestamp,
     * duration.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        BaseParcelable.writeParcelableItem(heartbeat, flags, dest);
        BaseParcelable.writeParcelableItem(analytics_v2, flags, dest);
        dest.writeLong(timestamp);
        dest.writeLong(duration);
    }

}
