/*
 * Parcelable holder for a single payment link URL. The getter turns a null into "". Parcelling
 * writes only that one string and the `Parcel` constructor reads only it, with no superclass data
 * on either side.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseItem;

public class ExternalLinks extends BaseItem {
	public static final Parcelable.Creator<ExternalLinks> CREATOR = new Parcelable.Creator<ExternalLinks>() {

		@Override
		public ExternalLinks createFromParcel(Parcel source) {
			return new ExternalLinks(source);
		}

		@Override
		public ExternalLinks[] newArray(int size) {
			return new ExternalLinks[size];
		}
	};

	/**
	 * The no-argument constructor is private, so this placeholder with a null link, which reads
	 * back as "", is the only instance made that way.
	 */
	public static final ExternalLinks EMPTY = new ExternalLinks();

	private String mts_card_payment;

	protected ExternalLinks(Parcel in) {
		mts_card_payment = in.readString();
	}

	@NonNull
	public String getMtsCardPaymentUrl() {
		return mts_card_payment == null ? "" : mts_card_payment;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mts_card_payment);
	}

	private ExternalLinks() {

	}
}
