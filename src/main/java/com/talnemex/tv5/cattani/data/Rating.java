package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseItem;

/**
 * The users' own rating of an item (JSON keys "rate" and "total_votes"): the average on the
 * five-star scale of the rating bars, and how many votes it comes from. Its source is "product",
 * the key BaseDataRated.getRatings files it under.
 */
public class Rating extends BaseItem implements com.talnemex.baselib.mediacontent.Rating {

	public static final String SOURCE = "product";

	public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {

		@Override
		public Rating createFromParcel(Parcel source) {
			return new Rating(source);
		}

		@Override
		public Rating[] newArray(int size) {
			return new Rating[size];
		}
	};

	/**
	 * No votes yet: rate 0 and 0 votes, so the bars show empty and the count "(0)".
	 */
	public static final Rating EMPTY = new Rating();

	private float rate;

	private int total_votes;

	public Rating() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Rating(Parcel in) {
		super(in);
		rate = in.readFloat();
		total_votes = in.readInt();
	}

	public float getRate() {
		return rate;
	}

	public int getTotalVotes() {
		return total_votes;
	}

	@Override
	public String getSource() {
		return SOURCE;
	}

	@Override
	public float getValue() {
		return rate;
	}

	@Override
	public String toString() {
		return "Rating [rate=" + rate + ", total_votes=" + total_votes + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeFloat(rate);
		dest.writeInt(total_votes);
	}
}
