/*
 * Wraps the list of mobile operators and parcels it after BaseItem's data as a typed list of
 * MobileOperator. equals and hashCode extend BaseItem's versions with that list.
 * getAllowedOperators never returns null. Both constructors are private, so instances come only
 * from EMPTY or the Parcel CREATOR.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseItem;

import java.util.ArrayList;

public class Mobile extends BaseItem {
	public static final Mobile EMPTY = new Mobile();

	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<Mobile> CREATOR = new Parcelable.Creator<Mobile>() {
		@Override
		public Mobile[] newArray(int size) {
			return new Mobile[size];
		}

		@Override
		public Mobile createFromParcel(Parcel source) {
			return new Mobile(source);
		}
	};
	private ArrayList<MobileOperator> allowed_operators;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (Mobile.class != obj.getClass())
			return false;
		Mobile other = (Mobile) obj;
		if (allowed_operators == null) {
			if (other.allowed_operators != null)
				return false;
		} else if (!allowed_operators.equals(other.allowed_operators))
			return false;
		return true;
	}

	public ArrayList<MobileOperator> getAllowedOperators() {

		// A null list yields a new empty list on each call. A non-null list is returned live.
		return allowed_operators == null ? new ArrayList<MobileOperator>(0)
				: allowed_operators;

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the list's hash, or 0 for null, into BaseItem's hash with multiplier 31.
		result = prime
				* result
				+ (allowed_operators == null ? 0 : allowed_operators.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Mobile [mobile=" + allowed_operators + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(allowed_operators);
	}

	private Mobile(Parcel source) {
		super(source);

		// Returns null when a null list was written, and the getter then masks that null.
		allowed_operators = source.createTypedArrayList(MobileOperator.CREATOR);
	}

    private Mobile() {}
}
