/*
 * A parcelable bundle of vote settings: a revision number, a Wi-Fi-only flag and four integer
 * counts and intervals, each exposed through a read-only getter. The shown code has no setters, so
 * a value comes either from a Parcel or from the defaults of the no-arg constructor. writeToParcel
 * and the private Parcel constructor share one fixed field order, which differs from the order the
 * fields are declared in.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;

public class VoteParams extends BaseParcelable {

    private int revision;
    private boolean wifi_only;
    private int app_run_times_count;
    private int watch_times_count;
    private int watch_time_interval;
    private int min_watch_time_for_count;

    public int getRevision() {
        return revision;
    }

    public boolean isWifiOnly() {
        return wifi_only;
    }

    public int getWatchTimesCount() {
        return watch_times_count;
    }

    public int getWatchTimeInterval() {
        return watch_time_interval;
    }

    public int getAppRunTimesCount() {
        return app_run_times_count;
    }

    public int getMinWatchTimeForCount() {
        return min_watch_time_for_count;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is revision, app run count, watch count, watch interval, minimum watch time,
        // then the flag; the Parcel constructor must read in exactly this order.
        dest.writeInt(revision);
        dest.writeInt(app_run_times_count);
        dest.writeInt(watch_times_count);
        dest.writeInt(watch_time_interval);
        dest.writeInt(min_watch_time_for_count);
        // The boolean is stored as an int and read back with == 1, so only 1 restores true.
        dest.writeInt(wifi_only ? 1 : 0);
    }

    private VoteParams(Parcel parcel) {
        this.revision = parcel.readInt();
        this.app_run_times_count = parcel.readInt();
        this.watch_times_count = parcel.readInt();
        this.watch_time_interval = parcel.readInt();
        this.min_watch_time_for_count = parcel.readInt();
        this.wifi_only = parcel.readInt() == 1;
    }

    /**
     * Leaves every int at 0 and the flag false.
     */
    public VoteParams() {
    }

    public static final Parcelable.Creator<VoteParams> CREATOR = new Parcelable.Creator<VoteParams>() {
        @Override
        public VoteParams createFromParcel(Parcel source) {
            return new VoteParams(source);
        }

        @Override
        public VoteParams[] newArray(int size) {
            return new VoteParams[size];
        }
    };

}
