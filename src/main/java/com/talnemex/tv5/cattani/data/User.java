/*
 * Holds a user profile: contact details, birth date, gender, region, id, and parental-control and
 * PIN flags. Equality and hashing start from the inherited BaseItem state and then cover the
 * profile fields, except object and id. The getters for msisdn, region and username turn null into
 * an empty string. Parcelling writes all ten fields after the superclass data, with booleans as
 * single bytes, and the parcel constructor reads them back in the same order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseItem;

public class User extends BaseItem {

    /**
     * Written to and read from parcels, but not used by equals, hashCode or toString.
     */
    private String object;

    private String msisdn;

    private String email;

    private String username;

    private String birth_date;

    private String gender;

    private boolean parental_control;

    private String region;

    /**
     * Like object, this field is left out of equals, hashCode and toString.
     */
    private String id;

    private boolean has_pin;

    public User() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Requires an exact class match after the superclass check, so a subclass instance never
        // equals a User.
        if (User.class != obj.getClass()) {
            return false;
        }
        User other = (User) obj;
        if (msisdn == null) {
            if (other.msisdn != null) {
                return false;
            }
        } else if (!msisdn.equals(other.msisdn)) {
            return false;
        }
        if (email == null) {
            if (other.email != null) {
                return false;
            }
        } else if (!email.equals(other.email)) {
            return false;
        }
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        if (birth_date == null) {
            if (other.birth_date != null) {
                return false;
            }
        } else if (!birth_date.equals(other.birth_date)) {
            return false;
        }
        if (gender == null) {
            if (other.gender != null) {
                return false;
            }
        } else if (!gender.equals(other.gender)) {
            return false;
        }
        if (parental_control != other.parental_control) {
            return false;
        }
        if (region == null) {
            if (other.region != null) {
                return false;
            }
        } else if (!region.equals(other.region)) {
            return false;
        }
        return has_pin == other.has_pin;
    }

    public boolean getHasPin() {
        return has_pin;
    }

    public String getId() {
        return id;
    }

    @NonNull
    public String getMsisdn() {
        return msisdn == null ? "" : msisdn;
    }

    public boolean getParentalControl() {
        return parental_control;
    }

    public String getRegion() {
        return region == null ? "" : region;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode() * prime;
        result = result + (msisdn == null ? 0 : msisdn.hashCode());
        result = result * prime + (email == null ? 0 : email.hashCode());
        result = result * prime + (username == null ? 0 : username.hashCode());
        result = result * prime + (birth_date == null ? 0 : birth_date.hashCode());
        result = result * prime + (gender == null ? 0 : gender.hashCode());
        // parental_control adds 0 when true and 1 when false. has_pin below uses 1231 and 1237, as
        // Boolean.hashCode does. Both come only from fields that equals also compares, so equal
        // users still hash alike.
        result = result * prime + (parental_control ? 0 : 1);
        result = result * prime + (region == null ? 0 : region.hashCode());
        result = result * prime + (has_pin ? 1231 : 1237);
        return result;
    }

    /**
     * This is the only setter. It accepts null, which getMsisdn then reports as an empty string.
     */
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The output omits object, id and has_pin.
        builder.append("User [msisdn=").append(msisdn).append(", email=").append(email).append(", username=").append(username).append(", birth_date=").append(birth_date).append(", gender=").append(gender)
                .append(", parental_control=").append(parental_control).append(", region=").append(region).append("]");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match User(Parcel): object, msisdn, email, username, birth date, gender,
        // parental control, region, id, PIN flag.
        super.writeToParcel(dest, flags);
        dest.writeString(object);
        dest.writeString(msisdn);
        dest.writeString(email);
        dest.writeString(username);
        dest.writeString(birth_date);
        dest.writeString(gender);
        // Each boolean is written as one byte, 1 for true. On reading, any nonzero byte counts as
        // true.
        dest.writeByte((byte) (parental_control ? 1 : 0));
        dest.writeString(region);
        dest.writeString(id);
        dest.writeByte((byte) (has_pin ? 1 : 0));
    }

    public User(Parcel in) {
        super(in);
        object = in.readString();
        msisdn = in.readString();
        email = in.readString();
        username = in.readString();
        birth_date = in.readString();
        gender = in.readString();
        parental_control = in.readByte() != 0;
        region = in.readString();
        id = in.readString();
        has_pin = in.readByte() != 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

    };
}
