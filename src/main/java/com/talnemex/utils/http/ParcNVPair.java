/*
 * Immutable name/value pair that can be written into a Parcel and sorted by name. writeToParcel
 * and the Parcel constructor use the same order, name then value, so a pair comes back intact
 * through CREATOR. GetParams stores its entries as these pairs.
 */
package com.talnemex.utils.http;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

public class ParcNVPair implements NameValuePair, Parcelable, Comparable<ParcNVPair>
{
    private final String mName;
    private final String mValue;

    public static final Creator<ParcNVPair> CREATOR = new Creator<ParcNVPair>()
    {
        @Override
        public ParcNVPair createFromParcel(Parcel in)
        {
            return new ParcNVPair(in);
        }

        @Override
        public ParcNVPair[] newArray(int size)
        {
            return new ParcNVPair[size];
        }
    };

    public ParcNVPair(String name, String value)
    {
        mName = name;
        mValue = value;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getValue()
    {
        return mValue;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mValue);
    }

    @Override
    public int compareTo(ParcNVPair another)
    {
        // Compares names only, so two pairs with the same name but different values sort as equal.
        return mName.compareTo(another.mName);
    }

    protected ParcNVPair(Parcel in)
    {
        mName = in.readString();
        mValue = in.readString();
    }
}
