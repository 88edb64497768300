/*
 * A watched-history entry for a channel: the fields of BaseWatchedItem plus the Channel that was
 * watched. The superclass writes its fields to the Parcel first and the channel follows, and the
 * private Parcel constructor reads them back in that order. getItem exposes the channel as
 * IContent. This entry type does not override equals or hashCode.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.mediacontent.WatchedItem;
import com.talnemex.baselib.parcelables.BaseParcelable;

public class WatchedChannel extends BaseWatchedItem implements WatchedItem {

    public static final int TYPE = 111;

    private Channel channel;

    @Override
    public int describeContents() {
        // Returns the type code 111.
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        BaseParcelable.writeParcelableItem(channel, flags, dest);
    }

    public static final Parcelable.Creator<WatchedChannel> CREATOR = new Parcelable.Creator<WatchedChannel>() {
        public WatchedChannel createFromParcel(Parcel in) {
            return new WatchedChannel(in);
        }

        public WatchedChannel[] newArray(int size) {
            return new WatchedChannel[size];
        }
    };

    private WatchedChannel(Parcel in) {
        super(in);
        // The channel is read only after super(in) has consumed the base fields, matching
        // writeToParcel.
        channel = BaseParcelable.readParcelableItem(in, Channel.CREATOR);
    }

    public WatchedChannel() {
    }

    public IContent getItem() {
        // Returns null for an entry built with the no-arg constructor.
        return channel;
    }
}
