/*
 * Describes one mobile operator by id, name and logo. These are parcelled as three strings after
 * BaseItem's fields, and the Parcel constructor reads them back in the same order. Mobile rebuilds
 * its operator list through this CREATOR. equals and hashCode build on BaseItem's versions and add
 * the three strings, with null treated as a value of its own.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseItem;

public class MobileOperator extends BaseItem {
	public static final Parcelable.Creator<MobileOperator> CREATOR = new Parcelable.Creator<MobileOperator>() {
		@Override
		public MobileOperator[] newArray(int size) {
			return new MobileOperator[size];
		}

		@Override
		public MobileOperator createFromParcel(Parcel source) {
			return new MobileOperator(source);
		}
	};
	protected String id;
	protected String name;
	protected String logo;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a
        // MobileOperator.
        if (MobileOperator.class != obj.getClass())
            return false;
        MobileOperator other = (MobileOperator) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (logo == null) {
            if (other.logo != null)
                return false;
        } else if (!logo.equals(other.logo))
            return false;
        return true;
    }

	public String getId() {
		return id;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each string adds its hash, or 0 when null, after multiplying the running result by 31.
        // The order is id, name, logo.
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (logo == null ? 0 : logo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MobileOperator [id=" + id + ", name=" + name + ", logo=" + logo + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(logo);
    }

    /**
     * Must read id, name and logo in the order writeToParcel writes them, after super(source) has
     * consumed BaseItem's data.
     */
    public MobileOperator(Parcel source) {
        super(source);
        id = source.readString();
        name = source.readString();
        logo = source.readString();
    }

    public MobileOperator(){}
}
