/*
 * Holds payment options, here a single Mobile entry, and parcels it after BaseItem's data through
 * the BaseParcelable item helpers. getMobile substitutes the shared Mobile.EMPTY for null, so
 * callers always receive an object. equals and hashCode extend BaseItem's versions with the mobile
 * field.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;

/**
 * Information about payments
 *
 */
public class Payments extends BaseItem {
	public static final Payments EMPTY = new Payments();

	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<Payments> CREATOR = new Parcelable.Creator<Payments>() {
		@Override
		public Payments[] newArray(int size) {
			return new Payments[size];
		}

		@Override
		public Payments createFromParcel(Parcel source) {
			return new Payments(source);
		}
	};
	private Mobile mobile;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so an instance of a subclass never equals a Payments.
		if (Payments.class != obj.getClass())
			return false;
		Payments other = (Payments) obj;
		if (mobile == null) {
			if (other.mobile != null)
				return false;
		} else if (!mobile.equals(other.mobile))
			return false;
		return true;
	}

	public Mobile getMobile() {
		// A null field returns the shared Mobile.EMPTY, whose getAllowedOperators yields an empty
		// list.
		return mobile == null ? Mobile.EMPTY : mobile;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (mobile == null ? 0 : mobile.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Payments [mobile=" + mobile + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written with the helper that is paired with readParcelableItem in the constructor. The
		// read side passes Mobile.CREATOR to rebuild the value.
		BaseParcelable.writeParcelableItem(mobile, flags, dest);
	}

	private Payments(Parcel source) {
		super(source);
		mobile = BaseParcelable.readParcelableItem(source, Mobile.CREATOR);
	}

    private Payments() {}
}
