/*
 * Describes one content access level from the server: an id, a name, a description and a numeric
 * level. It travels between components as a Parcelable. equals and hashCode both start from
 * BaseItem's result and then add the same four fields, so two levels match only when the base
 * class also agrees. writeToParcel and the Parcel constructor must keep the same order after the
 * base-class data.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseItem;

public class ContentAccessLevel extends BaseItem {

    private String id;
    private String name;
    private String description;
    private int access_level;

    public ContentAccessLevel() {}

    /**
     * The base-class check runs before the class check, so BaseItem decides first. Because
     * getClass must match exactly, a subclass instance never equals a ContentAccessLevel.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else if (ContentAccessLevel.class != obj.getClass()) {
            return false;
        }
        ContentAccessLevel other = (ContentAccessLevel) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (access_level != other.access_level) {
            return false;
        }
        return true;
    }

    public int getAccessLevel() {
        return access_level;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Seeded with super.hashCode so it stays consistent with equals, which also requires
     * super.equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + access_level;
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder("ContentAccessLevel")
                .append(" [id=")
                .append(id)
                .append(", name=")
                .append(name)
                .append(", description=")
                .append(description)
                .append(", access_level=")
                .append(access_level)
                .append("]")
                .toString();
    }

    /**
     * Base data goes first, then id, name, description and level; the Parcel constructor reads
     * them back in this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(access_level);
    }

    public ContentAccessLevel(final Parcel source) {
        super(source);
        this.id = source.readString();
        this.name = source.readString();
        this.description = source.readString();
        this.access_level = source.readInt();
    }

    /**
     * Lets Parcel.readList in Config rebuild each element of its access-level list through the
     * public Parcel constructor.
     */
    public static final Parcelable.Creator<ContentAccessLevel> CREATOR = new Parcelable.Creator<ContentAccessLevel>() {
        public ContentAccessLevel createFromParcel(final Parcel source) {
            return new ContentAccessLevel(source);
        }

        public ContentAccessLevel[] newArray(final int size) {
            return new ContentAccessLevel[size];
        }
    };
}
