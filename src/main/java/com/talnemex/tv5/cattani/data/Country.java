/*
 * Keeps one optional name and serves it through the shared media-content Country interface, with
 * "" standing for a missing name. Parcelling writes the base fields and then the name, and
 * CREATOR's private constructor reads them back in that order, so the two must change together.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseItem;

/**
 * A production country of an EPG programme, known by its name only (JSON {"name": "..."}). The id
 * and the two-letter code stay empty.
 */
public class Country extends BaseItem implements com.talnemex.baselib.mediacontent.Country {

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    private String name;

    public Country() {
    }

    public Country(String name) {
        this.name = name;
    }

    private Country(Parcel in) {
        super(in);
        name = in.readString();
    }

    @NonNull
    @Override
    public String getId() {
        return "";
    }

    @NonNull
    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    @Override
    public String getAlpha2() {
        return "";
    }

    @Override
    public String toString() {
        // Gives the bare name, so a list of countries prints as "[France, Italy]" and a country
        // with no name prints as an empty string.
        return getName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }
}
