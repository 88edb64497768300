/*
 * Holds a banner's click action as a type, a resource name and a bundle of extra data, and maps
 * the resource name to the bundle key that carries the target id. Getters turn null fields into
 * empty values. The object is written to a Parcel field by field and read back in the same order:
 * type, resource, then data.
 */
package com.talnemex.tv5.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.Arrays;
import java.util.List;

public class BannerActionTv5 extends BaseData {

    public static final BannerActionTv5 EMPTY = new BannerActionTv5();

    protected String type;
    protected String resource;
    protected Bundle data;

    /**
     * sKeys and sDataKeys are parallel lists: a resource found at some index in sKeys is looked up
     * in the bundle with the key at the same index in sDataKeys, so both lists must keep the same
     * order and length; for example "film" at index 4 maps to "film_id".
     */
    public static List<String> sKeys = Arrays.asList("channel", "serial", "series", "episode",
            "film", "movie", "show", "video", "plan", "webview", "bundle");
    public static List<String> sDataKeys = Arrays.asList("channel_id", "serial_id", "series_id",
            "episode_id", "film_id", "movie_id", "show_id", "video_id", "plan_id", "url", "bundle_id");

    public BannerActionTv5() {
        super();
    }

    public String getActionId() {
        // A null or unlisted resource gives index -1 and so an empty id, while resource "webview"
        // gives index 9 and the id is read from the "url" entry.
        final int index = sKeys.indexOf(resource);
        //return empty id for unknown action
        if (index == -1 || index > sDataKeys.size()) {
            return "";
        }
        // Going through getData means a null bundle is read as Bundle.EMPTY instead of throwing;
        // the result is null when the bundle has no entry for the key.
        return getData().getString(sDataKeys.get(index));
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public String getResource() {
        return resource == null ? "" : resource;
    }

    /**
     * @return NonNull bundle
     */
    public Bundle getData() {
        return data == null ? Bundle.EMPTY : data;
    }

    @Override
    public int describeContents() {
        return -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(resource);
        dest.writeBundle(data);
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, and passes the BaseParcelable
     * class loader so that parcelables stored inside the bundle can be rebuilt.
     */
    protected BannerActionTv5(Parcel in) {
        type = in.readString();
        resource = in.readString();
        data = in.readBundle(BaseParcelable.getClassLoader());
    }

    public static final Parcelable.Creator<BannerActionTv5> CREATOR = new Parcelable.Creator<BannerActionTv5>() {
        public BannerActionTv5 createFromParcel(Parcel source) {
            return new BannerActionTv5(source);
        }

        public BannerActionTv5[] newArray(int size) {
            return new BannerActionTv5[size];
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // data is compared by content in equals, so it is left out of the hash.
        result = prime * result
                + ((resource == null) ? 0 : resource.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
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
        BannerActionTv5 other = (BannerActionTv5) obj;
        // Bundle does not override equals, so bundle contents are compared through
        // BaseParcelable.equalBundles.
        if (!BaseParcelable.equalBundles(data, other.data))
            return false;
        if (resource == null) {
            if (other.resource != null)
                return false;
        } else if (!resource.equals(other.resource))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BannerAction [type=" + type + ", resource=" + resource
                + ", data=" + data + "]";
    }
}
