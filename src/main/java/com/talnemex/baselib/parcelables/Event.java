/*
 * Holds a condition type, a condition string and an optional Action, and moves them through a
 * Parcel. writeToParcel writes the int, then the string, then the Action through
 * writeParcelableItem, which puts an int marker first. The private Parcel constructor reads them
 * back in that same order, so both must change together. equals and hashCode both use all three
 * fields, so equal events hash alike.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Event class contains information about condition and action to be done.
 * Several types of conditions is supported
 * 
 */
public class Event extends BaseParcelable {

	public static final int TYPE_URL_PATTERN = 0;
	public static final int TYPE_LIFECYCLE = 1;
	public static final int TYPE_CONTENT_PATTERN = 2;
	public static final int TYPE_NONE = -1;

	/**
	 * 1 << 3 is 8. describeContents returns this value, so writeParcelableItem writes 8 before the
	 * fields of any Event nested inside another parcelable.
	 */
	public static final int TYPE = 1 << 3;

	public static final Creator<Event> CREATOR = new Creator<Event>() {

		@Override
		public Event createFromParcel(final Parcel source) {
			return new Event(source);
		}

		@Override
		public Event[] newArray(final int size) {
			return new Event[size];
		}

	};

	public final int mConditionType;
	public final String mCondition;
	private final Action mAction;

	public Event(final int conditionType, final String condition, final Action action) {
		mConditionType = conditionType;
		mCondition = condition;
		mAction = action;
	}

	private Event(final Parcel source) {
		mConditionType = source.readInt();
		mCondition = source.readString();
		// readParcelableItem first reads the int marker that writeParcelableItem wrote. If that
		// marker is FLAG_NULL, the Action comes back null.
		mAction = readParcelableItem(source, Action.CREATOR);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof Event))
			return false;
		Event other = (Event) o;
		if (mAction == null) {
			if (other.mAction != null)
				return false;
		} else if (!mAction.equals(other.mAction))
			return false;
		if (mCondition == null) {
			if (other.mCondition != null)
				return false;
		} else if (!mCondition.equals(other.mCondition))
			return false;
		// The int type is compared last, after the two nullable fields have each been checked on
		// both sides.
		if (mConditionType != other.mConditionType)
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	public Action getAction() {
		return mAction;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAction == null) ? 0 : mAction.hashCode());
		result = prime * result + ((mCondition == null) ? 0 : mCondition.hashCode());
		result = prime * result + mConditionType;
		return result;
	}

	@Override
	public String toString() {
		return "Event [mConditionType=" + mConditionType + ", mCondition=" + mCondition + ", mAction=" + mAction + "]";
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(mConditionType);
		dest.writeString(mCondition);
		writeParcelableItem(mAction, flags, dest);
	}

}
