package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;

/**
 * Action class contains what an Event does once its condition is met: a type, what to execute
 * and the values for it.
 * Types 2, 11 and 12 open a page (videos, channels, subscriptions) through the action handler,
 * type 10 leaves the page and has no intent, and every other type broadcasts exec as the intent
 * action with the values under "value".
 */
public class Action extends BaseParcelable {

	public static final Creator<Action> CREATOR = new Creator<Action>() {

		@Override
		public Action createFromParcel(final Parcel source) {
			return new Action(source);
		}

		@Override
		public Action[] newArray(final int size) {
			return new Action[size];
		}

	};

	private final int mType;
	private final String mExec;
	private final String mExecValues;
	private final int mFlags;

	/**
	 * Delay before the intent is sent, in seconds. 0 or less sends it at once.
	 */
	public int mDelayInSeconds;

	/**
	 * @param flags Intent flags added to the intent; 0 for none
	 */
	public Action(final int type, final String exec, final String execValues, final int flags) {
		mType = type;
		mExec = exec;
		mExecValues = execValues;
		mFlags = flags;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	private Action(final Parcel source) {
		mType = source.readInt();
		mExec = source.readString();
		mExecValues = source.readString();
		mFlags = source.readInt();
		mDelayInSeconds = source.readInt();
	}

	public int getType() {
		return mType;
	}

	/**
	 * A new intent on every call, or null when the action has nothing to send.
	 */
	public Intent getIntent() {
		final Intent intent;
		switch (mType) {
			// page actions: videos, channels, subscriptions
			case 2:
			case 11:
			case 12:
				// the action handler's filter, ApplicationInitBase.INTENT_FILTER_ACTION
				intent = new Intent(".handle_action");
				intent.putExtra("action", this);
				break;
			// leaves the page, nothing to send
			case 10:
				return null;
			default:
				if (TextUtils.isEmpty(mExec))
					return null;
				intent = new Intent(mExec);
				intent.putExtra("value", mExecValues);
				break;
		}
		intent.addFlags(mFlags);
		return intent;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof Action))
			return false;
		Action other = (Action) o;
		if (mType != other.mType)
			return false;
		if (!TextUtils.equals(mExec, other.mExec))
			return false;
		if (!TextUtils.equals(mExecValues, other.mExecValues))
			return false;
		if (mFlags != other.mFlags)
			return false;
		return mDelayInSeconds == other.mDelayInSeconds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mType;
		result = prime * result + ((mExec == null) ? 0 : mExec.hashCode());
		result = prime * result + ((mExecValues == null) ? 0 : mExecValues.hashCode());
		result = prime * result + mFlags;
		result = prime * result + mDelayInSeconds;
		return result;
	}

	@Override
	public String toString() {
		return "Action [mType=" + mType + ", mExec=" + mExec + ", mExecValues=" + mExecValues + ", mFlags=" + mFlags
				+ ", mDelayInSeconds=" + mDelayInSeconds + "]";
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(mType);
		dest.writeString(mExec);
		dest.writeString(mExecValues);
		dest.writeInt(mFlags);
		dest.writeInt(mDelayInSeconds);
	}

}
