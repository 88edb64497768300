package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseData;

/**
 * A command a registered device accepts (an entry of the device's "available_actions"): "id" is
 * the command, e.g. "find_remote", and "name" the label of its button.
 */
public class DeviceAction extends BaseData {

    public static final Parcelable.Creator<DeviceAction> CREATOR = new Parcelable.Creator<DeviceAction>() {
        @Override
        public DeviceAction createFromParcel(final Parcel parcel) {
            return new DeviceAction(parcel);
        }

        @Override
        public DeviceAction[] newArray(final int size) {
            return new DeviceAction[size];
        }
    };

    public DeviceAction() {
    }

    /**
     * Id, name and description are all there is, so the base fields make the whole parcel.
     */
    private DeviceAction(final Parcel parcel) {
        super(parcel);
    }
}
