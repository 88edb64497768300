/*
 * Holds an id and a display name and serves at once as genre, country and production company. It
 * is rebuilt from a Parcel through CREATOR, and the private Parcel constructor must read the two
 * strings in the same order writeToParcel writes them. Getters turn null fields into empty
 * strings, and the image and country-code accessors return fixed empty values.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.ProductionCompany;
import com.talnemex.baselib.parcelables.BaseItem;
import com.talnemex.baselib.parcelables.IImage;

public class BaseNamedItem extends BaseItem implements com.talnemex.baselib.mediacontent.Genre,
        com.talnemex.baselib.mediacontent.Country, ProductionCompany {

    /**
     * Both fields are null here, so getId and getName return "" while toString returns null.
     */
    public static final BaseNamedItem EMPTY = new BaseNamedItem(null, null);

    public static final Parcelable.Creator<BaseNamedItem> CREATOR = new Parcelable.Creator<BaseNamedItem>() {

        @Override
        public BaseNamedItem createFromParcel(Parcel source) {
            return new BaseNamedItem(source);
        }

        @Override
        public BaseNamedItem[] newArray(int size) {
            return new BaseNamedItem[size];
        }
    };

    private String id;

    private String name;

    public BaseNamedItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id then name, mirroring writeToParcel; swapping either side would exchange the two
     * values after a round trip.
     */
    private BaseNamedItem(Parcel source) {
        id = source.readString();
        name = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @NonNull
    @Override
    public String getId() {
        return id != null ? id : "";
    }

    @NonNull
    @Override
    public String getName() {
        return name != null ? name : "";
    }

    @NonNull
    @Override
    public IImage getImage() {
        return Image.EMPTY;
    }

    @NonNull
    @Override
    public String getOriginalName() {
        // No separate original name is stored, so this returns the same value as getName.
        return name != null ? name : "";
    }

    @Override
    public String toString() {
        return name;
    }

    @NonNull
    @Override
    public String getAlpha2() {
        return "";
    }

    @Nullable
    @Override
    public ImageMap getImages() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so an instance of a subclass never equals a BaseNamedItem, even
        // with the same id and name.
        if (o == null || BaseNamedItem.class != o.getClass()) return false;

        BaseNamedItem that = (BaseNamedItem) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so EMPTY hashes to 31 * 0 + 0 = 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
