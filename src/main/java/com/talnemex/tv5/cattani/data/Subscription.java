/*
 * Models a user's subscription to a plan, holding an id, a plan id, a state string and an expiry
 * timestamp. The state string maps through a fixed table onto SubscriptionState, with any unlisted
 * value reported as UNKNOWN, and the predicate methods build on that mapping. The expiry is parsed
 * on first request and cached. The cache is not parcelled, so a parcel copy parses again.
 * createSubsMap indexes a collection of subscriptions by plan id.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.data.BaseItem;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class Subscription extends BaseItem {

	private String id; // "/1534a58/",
	private String plan_id; // "1234",
	// active, pending, inactive, canceled, suspended
	private String state; // "active",
	private String expires_at; // "2013-06-14T15:13:39Z"
	/**
	 * Cache filled by getExpirationDateInternal. It stays null while expires_at is empty or the
	 * parser returns null, so each call tries again.
	 */
	private Date mExpirationDate;

	public static enum SubscriptionState {
		ACTIVE, PENDING, INACTIVE, CANCELED, SUSPENDED, UNKNOWN
	}

	/**
	 * Keys are matched case-sensitively against the raw state string.
	 */
	private static final Hashtable<String, SubscriptionState> SUBSCRIPTION_STATES = new Hashtable<String, SubscriptionState>(){{
		put("active", SubscriptionState.ACTIVE);
		put("pending", SubscriptionState.PENDING);
		put("inactive", SubscriptionState.INACTIVE);
		put("canceled", SubscriptionState.CANCELED);
		put("suspended", SubscriptionState.SUSPENDED);
	}};

	public Subscription() {
	}

	/**
	 * Возвращает мапу подписок где ключом является ID плана
	 */
	public static HashMap<String, Subscription> createSubsMap(final Collection<Subscription> subs) {
		// A null collection yields an empty map. When two subscriptions share a plan id, the later
		// one in iteration order replaces the earlier one.
		final HashMap<String, Subscription> retVal = new HashMap<String, Subscription>();
		if (subs != null) {
			for (final Subscription sub : subs) {
				retVal.put(sub.getPlanId(), sub);
			}
		}
		return retVal;
	}

	private Date getExpirationDateInternal() {
		if (mExpirationDate == null) {
			if (TextUtils.isEmpty(expires_at)) {
				return null;
			}
			// Rewrites every "Z" as "+00:00" in the field itself before parsing, so
			// "2013-06-14T15:13:39Z" becomes "2013-06-14T15:13:39+00:00". After this call, equals,
			// hashCode, toString and writeToParcel all see the rewritten text.
			expires_at = expires_at.replace("Z", "+00:00");
			mExpirationDate = DateFormatHelper.parseDateString(expires_at);
		}
		return mExpirationDate;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Subscription.class != obj.getClass())
			return false;
		Subscription other = (Subscription) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		}
		else if (!id.equals(other.id)) {
			return false;
		}
		if (plan_id == null) {
			if (other.plan_id != null) {
				return false;
			}
		}
		else if (!plan_id.equals(other.plan_id)) {
			return false;
		}
		if (state == null) {
			if (other.state != null) {
				return false;
			}
		}
		else if (!state.equals(other.state)) {
			return false;
		}
		if (expires_at == null) {
			if (other.expires_at != null) {
				return false;
			}
		}
		else if (!expires_at.equals(other.expires_at)) {
			return false;
		}
		return true;
	}

	public Date getExpirationDate() {
		return getExpirationDateInternal();
	}

	public String getId() {
		return id;
	}

	public String getPlanId() {
		return plan_id;
	}

	public SubscriptionState getSubscriptionState() {
		// A state string outside the five table keys gives UNKNOWN. A null state makes
		// Hashtable.containsKey throw NullPointerException.
		if (SUBSCRIPTION_STATES.containsKey(state)) {
			return SUBSCRIPTION_STATES.get(state);
		}
		return SubscriptionState.UNKNOWN;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals; the cached date is left out of both.
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (plan_id == null ? 0 : plan_id.hashCode());
		result = prime * result + (state == null ? 0 : state.hashCode());
		result = prime * result + (expires_at == null ? 0 : expires_at.hashCode());
		return result;
	}

	public boolean isPending() {
		return getSubscriptionState() == SubscriptionState.PENDING;
	}

	public boolean isStateActive() {
		return getSubscriptionState() == SubscriptionState.ACTIVE;
	}

	public boolean isStatePendingOrActive() {
		final SubscriptionState retval = getSubscriptionState();
		return retval == SubscriptionState.PENDING || retval == SubscriptionState.ACTIVE;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Subscription [id=").append(id).append(", plan_id=").append(plan_id).append(", state=").append(state).append(", expires_at=").append(expires_at).append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match Subscription(Parcel): id, plan id, state, expiry string.
		super.writeToParcel(dest, flags);
		dest.writeString(id);
		dest.writeString(plan_id);
		dest.writeString(state);
		dest.writeString(expires_at);
	}

	public Subscription(Parcel in) {
		super(in);
		id = in.readString();
		plan_id = in.readString();
		state = in.readString();
		expires_at = in.readString();
	}

	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {

		@Override
		public Subscription createFromParcel(Parcel source) {
			return new Subscription(source);
		}

		@Override
		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};

}
