/*
 * Turns a protocol name from JSON or code into one of three states: HLS, HDS or unknown. It
 * exposes them through boolean checks and a numeric code. parse is the only path from a string,
 * used directly and by the Gson deserializer; instances are immutable and parcel as their internal
 * code.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.lang.reflect.Type;

public class StreamProtocol extends BaseParcelable {
    /**
     * Internal codes, which are what equals, hashCode and the parcel use; they differ from the
     * values getProtocol returns.
     */
    private static final int HLS = 1;
    private static final int HDS = 0;
    private static final int UNKNOWN = -1;

    private static final String HDS_TEMPLATE = "hds";
    private static final String HDS_TEMPLATE_LIVE = "hds_live";

    private static final String HLS_TEMPLATE = "hls";
    private static final String HLS_TEMPLATE_LIVE = "http_live";

    public static final JsonDeserializer<StreamProtocol> JSON_DESERIALIZER = new ProtocolJsonTypeAdapter();

    public static final Parcelable.Creator<StreamProtocol> CREATOR = new Parcelable.Creator<StreamProtocol>() {

        @Override
        public StreamProtocol createFromParcel(Parcel source) {
            return new StreamProtocol(source);
        }

        @Override
        public StreamProtocol[] newArray(int size) {
            return new StreamProtocol[size];
        }
    };
    private final int mCode;

    /**
     * Lowercases and trims before matching, so " HLS " and "http_live" both give HLS and
     * "hds_live" gives HDS. Null, empty or any other text gives an unknown protocol rather than an
     * error.
     */
    public static final StreamProtocol parse(String str) {
        if (TextUtils.isEmpty(str)) {
            return new StreamProtocol(UNKNOWN);
        }

        final String lc = str.toLowerCase().trim();

        if (HLS_TEMPLATE_LIVE.equals(lc) || HLS_TEMPLATE.equals(lc)) {
            return new StreamProtocol(HLS);

        } else if (HDS_TEMPLATE_LIVE.equals(lc) || HDS_TEMPLATE.equals(lc)) {
            return new StreamProtocol(HDS);

        } else {
            return new StreamProtocol(UNKNOWN);
        }
    }

    private StreamProtocol(int code) {
        this.mCode = code;
    }

    @SuppressWarnings("unused")
    public StreamProtocol() {
        this(UNKNOWN);
    }

    /**
     * Reads the single int that writeToParcel writes.
     */
    private StreamProtocol(Parcel in) {
        this(in.readInt());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (StreamProtocol.class != o.getClass()) {
            return false;
        }

        final StreamProtocol that = (StreamProtocol) o;

        return mCode == that.mCode;
    }

    /**
     * @return 2 for HDS, 1 for HLS or 0 if protocol is unknown
     */
    @SuppressWarnings("WeakerAccess")
    public int getProtocol() {
        // Maps the internal codes to the public ones: internal 0 (HDS) becomes 2, internal 1 (HLS)
        // stays 1, and -1 becomes 0.
        if (mCode == HDS) {
            return 2;
        } else if (mCode == HLS) {
            return 1;
        } else { //UNKNOWN
            return 0;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = (prime * result) + mCode;

        return result;
    }

    public boolean isHds() {
        return mCode == HDS;
    }

    public boolean isHls() {
        return mCode == HLS;
    }

    public boolean isValid() {
        return mCode != UNKNOWN;
    }

    @Override
    public String toString() {
        return "StreamProtocol [" + (mCode == HDS ? "hds" : mCode == HLS ? "hls" : "unknown") + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
    }

    public static class ProtocolJsonTypeAdapter implements com.google.gson.JsonDeserializer<StreamProtocol> {

        @Override
        public StreamProtocol deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Reads the element as a string and delegates to parse, so unrecognised names become
            // an unknown protocol instead of failing deserialisation.
            final String str = element.getAsString();

            return StreamProtocol.parse(str);
        }
    }
}
