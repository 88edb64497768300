/*
 * Holds a stream's logging settings: start, timer and end URLs, a timer period in seconds and a
 * method string. It adds value equality and Parcel support on top of BaseItem. Callers check the
 * isXxxUrlValid methods before using a URL, and getTimerPeriod converts the stored seconds into
 * whatever unit a scheduler needs. The parcel constructor and writeToParcel must keep the same
 * field order after the superclass data.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

public class StreamLog extends BaseItem {

    public static final Creator<StreamLog> CREATOR;
    /**
     * Shared placeholder whose strings are all empty and whose timer is zero, so every
     * isXxxUrlValid call on it returns false and getTimerPeriod gives 0 unless a minimum is
     * passed.
     */
    public static final StreamLog EMPTY;

    static {
        EMPTY = new StreamLog();
        EMPTY.start_url = "";
        EMPTY.end_url = "";
        EMPTY.timer_url = "";
        EMPTY.timer = 0;
        EMPTY.method = "";


        CREATOR = new Creator<StreamLog>() {

            @Override
            public StreamLog createFromParcel(Parcel source) {
                return new StreamLog(source);
            }

            @Override
            public StreamLog[] newArray(int size) {
                return new StreamLog[size];
            }
        };
    }
    private String start_url;

    private String timer_url;
    private String method;
    private String end_url;
    private int timer;

    public StreamLog() {

    }

    /**
     * Reads the start, timer and end URLs, the timer, then the method, which is the exact order
     * writeToParcel writes them; reordering either side shifts every later field.
     */
    private StreamLog(Parcel in) {
        super(in);

        start_url = in.readString();
        timer_url = in.readString();
        end_url = in.readString();
        timer = in.readInt();
        method = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a StreamLog; only
        // this class's five fields are compared below.
        if (StreamLog.class != obj.getClass()) {
            return false;
        }

        final StreamLog other = (StreamLog) obj;

        if (end_url == null) {
            if (other.end_url != null) {
                return false;
            }
        } else if (!end_url.equals(other.end_url)) {
            return false;
        }

        if (method == null) {
            if (other.method != null) {
                return false;
            }
        } else if (!method.equals(other.method)) {
            return false;
        }

        if (start_url == null) {
            if (other.start_url != null) {
                return false;
            }
        } else if (!start_url.equals(other.start_url)) {
            return false;
        }

        if (timer != other.timer) {
            return false;
        }

        if (timer_url == null) {
            if (other.timer_url != null) {
                return false;
            }
        } else if (!timer_url.equals(other.timer_url)) {
            return false;
        }

        return true;
    }

    public String getEndUrl() {
        return end_url;
    }

    public String getStartUrl() {
        return start_url;
    }

    /**
     * Converts the stored seconds and raises the result to minValue if it is lower. For example,
     * timer 30 with MILLISECONDS gives 30000, and a minValue of 60000 raises it to 60000. A
     * coarser unit truncates, so 90 seconds in MINUTES gives 1.
     */
    public long getTimerPeriod(TimeUnit units, long minValue) {
        long value = units.convert(timer, TimeUnit.SECONDS);
        if (value < minValue) {
            value = minValue;
        }

        return value;
    }

    public long getTimerPeriod(TimeUnit units) {
        return units.convert(timer, TimeUnit.SECONDS);
    }

    public String getTimerUrl() {
        return timer_url;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = (prime * result) + ((end_url == null) ? 0 : end_url.hashCode());
        result = (prime * result) + ((method == null) ? 0 : method.hashCode());
        result = (prime * result) + ((start_url == null) ? 0 : start_url.hashCode());
        result = (prime * result) + timer;
        result = (prime * result) + ((timer_url == null) ? 0 : timer_url.hashCode());

        return result;
    }

    /**
     * TextUtils.isEmpty is true for null and for a zero-length string, so a whitespace-only URL
     * still counts as valid.
     */
    public boolean isEndUrlValid() {
        return !TextUtils.isEmpty(end_url);
    }

    public boolean isStartUrlValid() {
        return !TextUtils.isEmpty(start_url);
    }

    public boolean isTimerUrlValid() {
        return !TextUtils.isEmpty(timer_url);
    }

    @Override
    public String toString() {
        return "Log [start_url=" + start_url + ", timer_url=" + timer_url + ", end_url=" +
                end_url + ", timer=" + timer + ", method=" + method + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(start_url);
        dest.writeString(timer_url);
        dest.writeString(end_url);
        dest.writeInt(timer);
        dest.writeString(method);
    }
}
