/*
 * Holds a user profile that is mapped from JSON through Gson and passed between Android components
 * as a Parcel. Parcel order is id, name, default flag, parental-control flag, UI mode and access
 * level, the same in the constructor and in writeToParcel. isEasyMode is true only when the UI
 * mode equals the simple constant, so a null or default mode gives false.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.talnemex.baselib.parcelables.BaseParcelable;

@SuppressWarnings("unused")
public class Profile extends BaseParcelable {
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public static final String UI_MODE_DEFAULT = "default";
    public static final String UI_MODE_SIMPLE = "simple";

    private String id;
    private String name;
    /**
     * Maps the JSON key "default", which is a Java keyword and cannot be a field name, onto
     * is_default.
     */
    @SerializedName("default")
    private boolean is_default;
    private boolean parental_control;
    private String ui_mode;
    private int access_level;

    public Profile(Parcel source) {
        this.id = source.readString();
        this.name = source.readString();
        // Booleans are stored as 1 or 0; reading compares with 1, so any other stored value reads
        // as false.
        this.is_default = source.readInt() == 1;
        this.parental_control = source.readInt() == 1;
        this.ui_mode = source.readString();
        this.access_level = source.readInt();
    }

    public int getAccessLevel() {
        return access_level;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return is_default;
    }

    public boolean isEasyMode() {
        return UI_MODE_SIMPLE.equals(ui_mode);
    }

    public boolean isParentalControl() {
        return parental_control;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fields in the exact order the Parcel constructor reads them; no parent fields are
        // written here.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(is_default ? 1 : 0);
        dest.writeInt(parental_control ? 1 : 0);
        dest.writeString(ui_mode);
        dest.writeInt(access_level);
    }
}
