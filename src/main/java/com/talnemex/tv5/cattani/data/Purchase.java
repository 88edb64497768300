package com.talnemex.tv5.cattani.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.data.BaseItem;

import java.util.Date;
import java.util.Hashtable;

/**
 * A rent or purchase of one content item. JSON keys: "id", "state", "rent" (the offer bought),
 * "content" (the item, typed by its "object"), "payment_method" and "expires_at" (epoch
 * milliseconds or an ISO date; absent for a purchase that never expires).
 */
public class Purchase extends BaseItem {

	/**
	 * PURCHASED is paid and available, ACTIVATED is available with its viewing period started
	 * (a rent that has been played). PENDING and PROCESSING wait for the payment.
	 */
	public static enum PurchaseState {
		PENDING, PROCESSING, PURCHASED, ACTIVATED, FAILED, EXPIRED, UNKNOWN
	}

	/**
	 * Maps raw state strings to the enum. Any other value maps to UNKNOWN in getPurchaseState.
	 */
	private static final Hashtable<String, PurchaseState> PURCHASE_STATES = new Hashtable<String, PurchaseState>() {{
		put("pending", PurchaseState.PENDING);
		put("processing", PurchaseState.PROCESSING);
		put("available", PurchaseState.PURCHASED);
		put("activated", PurchaseState.ACTIVATED);
		put("failed", PurchaseState.FAILED);
		put("expired", PurchaseState.EXPIRED);
	}};

	private String id;

	// pending, processing, available, activated, failed, expired
	private String state;

	private Rent rent;

	private IContent content;

	private String payment_method;

	private Date expires_at;

	public Purchase() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. The content keeps its own class.
	 */
	private Purchase(Parcel in) {
		super(in);
		id = in.readString();
		state = in.readString();
		rent = BaseParcelable.readParcelableItem(in, Rent.CREATOR);
		content = in.readParcelable(IContent.class.getClassLoader());
		payment_method = in.readString();
		expires_at = BaseParcelable.readDate(in);
	}

	@NonNull
	public String getId() {
		return id == null ? "" : id;
	}

	public PurchaseState getPurchaseState() {
		if (state != null && PURCHASE_STATES.containsKey(state)) {
			return PURCHASE_STATES.get(state);
		}
		return PurchaseState.UNKNOWN;
	}

	/**
	 * @return the offer bought, or null when the answer had none
	 */
	public Rent getRent() {
		return rent;
	}

	/**
	 * @return the item bought, or null when the answer had none
	 */
	public IContent getContent() {
		return content;
	}

	/**
	 * @return the payment method as sent, e.g. "card", or "" when there is none
	 */
	@NonNull
	public String getPaymentMethod() {
		return payment_method == null ? "" : payment_method;
	}

	/**
	 * @return the end of the purchase, or null when it never expires
	 */
	public Date getExpirationDate() {
		return expires_at;
	}

	/**
	 * True in state expired, or when the expiry date has passed on the server clock. A purchase
	 * without an expiry date never expires by time.
	 */
	public boolean hasExpired() {
		return getPurchaseState() == PurchaseState.EXPIRED
				|| expires_at != null && expires_at.getTime() <= ConfigManager.getCurrentTimestamp();
	}

	/**
	 * True for PURCHASED and ACTIVATED: the item can be watched.
	 */
	public boolean isStateAvailable() {
		final PurchaseState purchaseState = getPurchaseState();
		return purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.ACTIVATED;
	}

	public boolean isStateProcessingOrAvailable() {
		return getPurchaseState() == PurchaseState.PROCESSING || isStateAvailable();
	}

	public boolean isStatePendingProcessingOrAvailable() {
		return getPurchaseState() == PurchaseState.PENDING || isStateProcessingOrAvailable();
	}

	/**
	 * Reports the finished payment: the "payment/finish" action of the rent and an ecommerce hit
	 * with the purchase id as order id. The revenue divides minor units by 100, so 29900 is
	 * reported as 299.0. Nothing is sent without a rent.
	 */
	public void sendPaymentFinishAnalyticEvent(Context context) {
		final Rent rent = this.rent;
		if (rent == null) {
			return;
		}
		AnalyticsUtils.sendRentPaymentAction(rent, getPaymentMethod(), "payment/finish");
		Analytics.sendEcommerceV4(getId(),
				rent.getId(),
				rent.getName(),
				rent.getAmount() / 100.,
				rent.getCurrency(),
				rent.getKind());
	}

	/**
	 * Purchases are equal when id, state, rent, payment method and expiry match; the content takes
	 * no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || Purchase.class != obj.getClass())
			return false;
		Purchase other = (Purchase) obj;
		return equal(id, other.id) && equal(state, other.state) && equal(rent, other.rent)
				&& equal(payment_method, other.payment_method) && equal(expires_at, other.expires_at);
	}

	private static boolean equal(Object one, Object two) {
		return one == null ? two == null : one.equals(two);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (state == null ? 0 : state.hashCode());
		result = prime * result + (rent == null ? 0 : rent.hashCode());
		result = prime * result + (payment_method == null ? 0 : payment_method.hashCode());
		result = prime * result + (expires_at == null ? 0 : expires_at.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Purchase [id=" + id + ", state=" + state + ", rent=" + rent + ", payment_method=" + payment_method
				+ ", expires_at=" + expires_at + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(id);
		dest.writeString(state);
		BaseParcelable.writeParcelableItem(rent, flags, dest);
		dest.writeParcelable(content, flags);
		dest.writeString(payment_method);
		BaseParcelable.writeDate(expires_at, dest);
	}

	public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {

		@Override
		public Purchase createFromParcel(Parcel source) {
			return new Purchase(source);
		}

		@Override
		public Purchase[] newArray(int size) {
			return new Purchase[size];
		}
	};
}
