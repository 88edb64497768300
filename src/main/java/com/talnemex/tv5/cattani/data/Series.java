/*
 * Extends the rated base data with a series runtime, plan ids, section names and a web URL.
 * describeContents returns the fixed TYPE code instead of 0. The plan, plan state and season count
 * members return fixed empty or zero values. When no sections are stored, getSections falls back
 * to a list built from the single name "series". Equality and hashing extend the base class with
 * runtime only.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Series extends BaseDataRated implements IContent, com.talnemex.baselib.mediacontent.Series {

    /**
     * The value describeContents reports for every series.
     */
    public static final int TYPE = 103;
    public static final Series EMPTY = new Series();

    public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {

        @Override
        public Series createFromParcel(final Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(final int size) {
            return new Series[size];
        }

    };

    private int runtime;
    private ArrayList<String> plan_ids;
    private ArrayList<String> sections;
    private String web_url;

    public Series() {
    }

    /**
     * Reads the base state first, then these four fields in the same order writeToParcel writes
     * them.
     */
    private Series(final Parcel source) {
        super(source);

        runtime = source.readInt();
        plan_ids = source.createStringArrayList();
        sections = source.createStringArrayList();
        web_url = source.readString();
    }

    /**
     * Defers to the base equals first, then also requires the same concrete class and the same
     * runtime. plan_ids, sections and web_url do not affect equality.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Series other = (Series) obj;
        return runtime == other.runtime;
    }

    @Override
    public int describeContents() {
        return TYPE;
    }

    @NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        return Collections.emptyList();
    }

    @Override
    public int getPlanState() {
        return 0;
    }

    @Override
    public int getSeasonsCount() {
        return 0;
    }

    /**
     * Returns the stored list itself; only the null case gets a fresh empty list.
     */
    public ArrayList<String> getPlanIds() {
        return (plan_ids == null) ? new ArrayList<String>(0) : plan_ids;
    }

    public String getWebUrl() {
        return TextUtils.isEmpty(web_url) ? "" : web_url;
    }

    /**
     * Both a null list and an empty list fall back to the default "series" section.
     */
    @Override
    public ArrayList<String> getSections() {
        if (sections != null && !sections.isEmpty()){
            return sections;
        }
        return BaseData.createStringList("series");
    }

    /**
     * Starts from the base hash so that it stays consistent with equals, which also defers to the
     * base class. It then mixes in runtime using the multiplier 31.
     */
    @Override
    public int hashCode() {
        final int prime = super.hashCode();
        int result = prime;

        result = result * 31 + runtime;

        return result;
    }

    @Override
    public String toString() {
        return "Series [" + ", runtime=" + runtime + ", images=" + images + ", id=" + id + ", name=" + name + ", description=" + description+",web_url="+web_url + "]";
    }

    /**
     * The order must match the Parcel constructor: base state, runtime, plan_ids, sections,
     * web_url.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(runtime);
        dest.writeStringList(plan_ids);
        dest.writeStringList(sections);
        dest.writeString(web_url);
    }
}
