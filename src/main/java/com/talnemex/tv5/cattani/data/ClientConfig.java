/*
 * Parcelable client settings: a live stream time offset, an extra catch-up time and two network
 * test URLs. The URL getters never return null. EMPTY comes from the private no-argument
 * constructor, so all its values are zero or "". Otherwise instances come from CREATOR, which
 * reads the fields in the order writeToParcel writes them.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseItem;

public class ClientConfig
        extends BaseItem {

    public static final Parcelable.Creator<ClientConfig> CREATOR = new Parcelable.Creator<ClientConfig>() {

        @Override
        public ClientConfig createFromParcel(Parcel source) {
            return new ClientConfig(source);
        }

        @Override
        public ClientConfig[] newArray(int size) {
            return new ClientConfig[size];
        }
    };

    /**
     * All fields keep their defaults, so both times are 0 and both URL getters return "".
     */
    public static final ClientConfig EMPTY = new ClientConfig();

    private long live_stream_time_offset;

    private long additional_catchup_time;

    private String network_test_url_1M;

    private String network_test_url_2M;

    private ClientConfig() {
    }

    protected ClientConfig(Parcel in) {
        // Reads the two longs and then the two strings, in the same order writeToParcel writes
        // them after the base state.
        super(in);
        live_stream_time_offset = in.readLong();
        additional_catchup_time = in.readLong();
        network_test_url_1M = in.readString();
        network_test_url_2M = in.readString();
    }

    public long getLiveStreamTimeOffset() {
        return live_stream_time_offset;
    }

    public long getAdditionalCatchupTime() {
        return additional_catchup_time;
    }

    @NonNull
    public String getNetworkTestUrl1M() {
        // A missing URL becomes "", so callers must check for empty rather than null.
        return network_test_url_1M != null ? network_test_url_1M : "";
    }

    @NonNull
    public String getNetworkTestUrl2M() {
        return network_test_url_2M != null ? network_test_url_2M : "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(live_stream_time_offset);
        dest.writeLong(additional_catchup_time);
        dest.writeString(network_test_url_1M);
        dest.writeString(network_test_url_2M);
    }

}
