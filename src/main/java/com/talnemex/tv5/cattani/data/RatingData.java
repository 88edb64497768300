package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;

/**
 * Ratings of an item on outside services (JSON key "rating_data"): {"kinopoisk": {...}, "imdb":
 * {...}}, each in the shape of {@link Rating} ("rate" on the service's own scale, "total_votes").
 * Either may be absent.
 */
public class RatingData extends BaseItem {

	public static final String KINOPOISK = "kinopoisk";
	public static final String IMDB = "imdb";

	public static final Parcelable.Creator<RatingData> CREATOR = new Parcelable.Creator<RatingData>() {

		@Override
		public RatingData createFromParcel(Parcel source) {
			return new RatingData(source);
		}

		@Override
		public RatingData[] newArray(int size) {
			return new RatingData[size];
		}
	};

	private Rating kinopoisk;

	private Rating imdb;

	public RatingData() {
	}

	/**
	 * Reads kinopoisk, then imdb, the order writeToParcel writes them; either may be null.
	 */
	private RatingData(Parcel in) {
		super(in);
		kinopoisk = BaseParcelable.readParcelableItem(in, Rating.CREATOR);
		imdb = BaseParcelable.readParcelableItem(in, Rating.CREATOR);
	}

	/**
	 * @return the kinopoisk rating with source "kinopoisk", or null when the item has none
	 */
	public InnerDataRatingWrapper getKinopoisk() {
		return kinopoisk != null ? new InnerDataRatingWrapper(KINOPOISK, kinopoisk) : null;
	}

	/**
	 * @return the IMDb rating with source "imdb", or null when the item has none
	 */
	public InnerDataRatingWrapper getImdb() {
		return imdb != null ? new InnerDataRatingWrapper(IMDB, imdb) : null;
	}

	@Override
	public String toString() {
		return "RatingData [kinopoisk=" + kinopoisk + ", imdb=" + imdb + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		BaseParcelable.writeParcelableItem(kinopoisk, flags, dest);
		BaseParcelable.writeParcelableItem(imdb, flags, dest);
	}

	/**
	 * One outside rating named by its service, e.g. source "imdb" and value 7.8.
	 */
	public static class InnerDataRatingWrapper implements com.talnemex.baselib.mediacontent.Rating {

		private final String mSource;

		private final Rating mRating;

		InnerDataRatingWrapper(String source, Rating rating) {
			mSource = source;
			mRating = rating;
		}

		@Override
		public String getSource() {
			return mSource;
		}

		@Override
		public float getValue() {
			return mRating.getRate();
		}

		@Override
		public String toString() {
			return mSource + ": " + getValue();
		}
	}
}
