/*
 * Value object holding a language's iso2 code and name, passed through Parcel after the BaseItem
 * fields. Equality and hash code use both fields with null-safe comparison, and the getters return
 * the fields as stored, null included, so the shared EMPTY instance reports null for both.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseItem;

public class Language extends BaseItem implements com.talnemex.baselib.mediacontent.Language {
    /**
     * Both fields are null here, and comparison is by value, so any Language whose fields are both
     * null equals EMPTY.
     */
    public static final Language EMPTY = new Language();
    public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    private String iso2;
    private String name;

    public Language() {
    }

    private Language(Parcel in) {
        super(in);
        // The read order, iso2 then name, must match writeToParcel, after the BaseItem fields that
        // super reads.
        iso2 = in.readString();
        name = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class must match exactly, so a subclass never equals a Language even when its fields
        // are identical.
        if (Language.class != obj.getClass()) {
            return false;
        }
        final Language other = (Language) obj;
        if (iso2 == null) {
            if (other.iso2 != null) {
                return false;
            }
        } else if (!iso2.equals(other.iso2)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String getIso2() {
        return iso2;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (iso2 == null ? 0 : iso2.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Language [iso2=" + iso2 + ", name=" + name + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(iso2);
        dest.writeString(name);
    }
}
