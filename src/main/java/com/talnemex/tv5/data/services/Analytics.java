/*
 * Holds an optional analytics endpoint, a link and an interval, and moves it between Android
 * components as a Parcelable. The data sits in a private nested Http object, which can only be
 * built by reading a Parcel. So an instance made with the public constructor, including EMPTY, has
 * no http until it is unparcelled. The getters unwrap the nested values with fallbacks, and
 * equality and hashing depend only on that nested object.
 */
package com.talnemex.tv5.data.services;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;

public class Analytics extends BaseItem implements Parcelable{
    /**
     * Shared placeholder with no http, so getHref returns null and getInterval returns -1.
     */
    public static final Analytics EMPTY = new Analytics();
    public static final Creator<Analytics> CREATOR = new Creator<Analytics>() {
        @Override
        public Analytics createFromParcel(final Parcel source) {
            return new Analytics(source);
        }
        @Override
        public Analytics[] newArray(final int size) {
            return new Analytics[size];
        }
    };

    /**
     * Stays null unless read from a Parcel, which is why every accessor and equals checks it for
     * null first.
     */
    Http http;

    /**
     * Compares only the nested http value, so two instances whose http values are equal, or both
     * null, are equal whatever else they hold.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Analytics.class != obj.getClass()) {
            return false;
        }
        final Analytics other = (Analytics) obj;
        if (http == null) {
            if (other.http != null) {
                return false;
            }
        } else if (!http.equals(other.http)) {
            return false;
        }
        return true;
    }

    public String getHref() {
        return http != null ? http.href : null;
    }

    /**
     * Returns -1 when there is no http, for example on EMPTY.
     */
    public int getInterval() {
        return http != null ? http.interval : -1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((http == null) ? 0 : http.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Analytics [http=" + http + "]";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the base state first and then the nested item. The private Parcel constructor
        // reads them back in the same order, so both sides must change together.
        super.writeToParcel(dest, flags);

        BaseParcelable.writeParcelableItem(http, flags, dest);
    }

    public Analytics() {
    }

    private Analytics(final Parcel src) {
        super(src);

        // Reads with Http.CREATOR, the counterpart of the writeParcelableItem call in
        // writeToParcel.
        http = BaseParcelable.readParcelableItem(src, Http.CREATOR);
    }

    /**
     * Nested payload whose fields are set only from a Parcel. It writes href then interval, the
     * same order its constructor reads them back.
     */
    private static class Http implements Parcelable {
        public static final Creator<Http> CREATOR = new Creator<Http>() {
            @Override
            public Http createFromParcel(final Parcel source) {
                return new Http(source);
            }

            @Override
            public Http[] newArray(final int size) {
                return new Http[size];
            }
        };
        private String href;
        private int interval;

        public Http(Parcel src) {
            this.href = src.readString();
            this.interval = src.readInt();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (Http.class != obj.getClass()) {
                return false;
            }
            final Http other = (Http) obj;
            if (href == null) {
                if (other.href != null) {
                    return false;
                }
            } else if (!href.equals(other.href)) {
                return false;
            }
            if (interval != other.interval) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((href == null) ? 0 : href.hashCode());
            result = prime * result + interval;
            return result;
        }

        @Override
        public String toString() {
            return "Http [href=" + href + ", interval=" + interval + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.href);
            dest.writeInt(this.interval);
        }
    }
}
