/*
 * Device record holding an id, a platform, a model and the list of actions the device allows. It
 * is carried between components as a Parcelable, and its only constructor builds it from a Parcel.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.tv5.data.BaseData;

import java.util.ArrayList;

public class Device extends BaseData {
    private static final String PLATFORM_ANDROID = "Android";
    private static final String PLATFORM_ANDROID_STB = "Android STB";
    private static final String MODEL_STB = "STB";
    private static final String MODEL_MTS_TV_STB = "MTS_TV_STB";

    private String device_id;
    private String platform;
    private String model;
    /**
     * May be null; getAction handles that by returning null.
     */
    private ArrayList<DeviceAction> available_actions;

    public Device(final Parcel parcel) {
        super(parcel);
        device_id = parcel.readString();
        platform = parcel.readString();
        model = parcel.readString();
        available_actions = parcel.createTypedArrayList(DeviceAction.CREATOR);
    }

    /**
     * A linear search that returns the first action whose id equals actionId, or null when none
     * matches or the list is missing or empty. Because TextUtils.equals treats two nulls as equal,
     * a null actionId matches an action with a null id.
     */
    public DeviceAction getAction(final String actionId) {
        if (available_actions != null && !available_actions.isEmpty()) {
            for (DeviceAction action : available_actions) {
                if (TextUtils.equals(action.getId(), actionId)) {
                    return action;
                }
            }
        }
        return null;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * After the base data the order is id, platform, model, then the action list, matching the
     * Parcel constructor. A null list round-trips as null through writeTypedList and
     * createTypedArrayList.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(device_id);
        parcel.writeString(platform);
        parcel.writeString(model);
        parcel.writeTypedList(available_actions);
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(final Parcel parcel) {
            return new Device(parcel);
        }

        @Override
        public Device[] newArray(final int size) {
            return new Device[size];
        }
    };
}
