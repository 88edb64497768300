/*
 * Holds a test content type and id plus the lists of DRM plan ids and plan groups, parcelled in a
 * fixed order after the BaseItem data. Getters never return null: missing strings become empty
 * strings and missing lists become new empty lists.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseItem;

import java.util.ArrayList;

/**
 * Contains Drm configuration data
 */
public class DrmConfigData extends BaseItem {
    /**
     * Shared empty instance; all of its getters return empty values.
     */
    public static final DrmConfigData EMPTY = new DrmConfigData();

    private DrmConfigData() {
    }

    private String test_content_type;
    private String test_content_id;
    private ArrayList<String> drm_plan_ids;
    private ArrayList<String> drm_plan_groups;

    /**
     * Reads in the order writeToParcel writes: type, id, plan ids, then plan groups.
     */
    protected DrmConfigData(final Parcel parcel) {
        super(parcel);

        test_content_type = parcel.readString();
        test_content_id = parcel.readString();
        drm_plan_ids = parcel.createStringArrayList();
        drm_plan_groups = parcel.createStringArrayList();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(test_content_type);
        dest.writeString(test_content_id);

        // A null list is written as a null marker and createStringArrayList restores it as null,
        // so the getters still fall back after a round trip.
        dest.writeStringList(drm_plan_ids);
        dest.writeStringList(drm_plan_groups);
    }

    public static final Parcelable.Creator<DrmConfigData> CREATOR = new Parcelable.Creator<DrmConfigData>() {
        @Override
        public DrmConfigData createFromParcel(final Parcel source) {
            return new DrmConfigData(source);
        }

        @Override
        public DrmConfigData[] newArray(final int size) {
            return new DrmConfigData[size];
        }
    };

    /**
     * The fallback list is new on each call and not stored, so changes to it are lost. A non-null
     * list is returned itself, so changes to it reach this object.
     */
    @NonNull
    public ArrayList<String> getDrmPlanGroups() {
        return drm_plan_groups == null ? new ArrayList<String>(0) : drm_plan_groups;
    }

    @NonNull
    public ArrayList<String> getDrmPlanIds() {
        return drm_plan_ids == null ? new ArrayList<>(0) : drm_plan_ids;
    }

    @NonNull
    public String getTestContentId() {
        return test_content_id == null ? "" : test_content_id;
    }

    @NonNull
    public String getTestContentType() {
        return test_content_type == null ? "" : test_content_type;
    }
}
