/*
 * Content contract that adds sections, access level and age restriction to the base, media and
 * image interfaces. `EMPTY` is a null-object implementation: empty strings, zero numbers, empty
 * lists, null images, an unrated rating, `ANYONE` age restriction and no parcel data. It returns
 * itself as its image map.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.baselib.parcelables.IImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

public interface IContent extends IBase, MultiMedia, ImageMap {
	List<String> getSections();

	int getAccessLevel();

	AgeRestriction getAgeRestriction();

	int TYPE_COUNT = 4;
	IContent EMPTY = new IContent() {
		@Override
		public int getAccessLevel() {
			return 0;
		}

		@Override
		public AgeRestriction getAgeRestriction() {
			return AgeRestriction.ANYONE;
		}

		@Override
		public ArrayList<String> getSections() {
			// Builds a new list on each call, so a caller that changes it affects no one else.
			return new ArrayList<>();
		}

		@NonNull
		@Override
		public String getProductionYear() {
			return "";
		}

		@NonNull
		@Override
		public String getSubtitle() {
			return "";
		}

		@Override
		public int getPlanState() {
			return 0;
		}

		@Override
		public int getDuration() {
			return 0;
		}

		@NonNull
		@Override
		public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
			return Collections.emptyList();
		}

		@Override
		public String getName() {
			return "";
		}

		@Override
		public int describeContents() {
			// Returns `IBase.TYPE_EMPTY` as its type tag, marking this as the placeholder.
			return IBase.TYPE_EMPTY;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}

		@NonNull
		@Override
		public String getTitle() {
			return "";
		}

		@NonNull
		@Override
		public String getId() {
			return "";
		}

		@Override
		public String getDescription() {
			return "";
		}

		@Override
		public IImage getImage(String type) {
			// Both image lookups return null, so callers must check for null even on the
			// placeholder.
			return null;
		}

		@Override
		public IImage getImage(String... type) {
			return null;
		}

		@Nullable
		@Override
		public IImage getTvImage(int tvStyle) {
			return null;
		}

		@NonNull
		@Override
		public ImageMap getImageMap() {
			// Returns itself, so image requests through the map reach the null lookups above.
			return this;
		}

		@NonNull
		@Override
		public RatingCompat getMediaRating() {
			// An unrated 5-star rating instead of null, as the `@NonNull` contract requires.
			return RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
		}

		@NonNull
		@Override
		public List<? extends CertificationRating> getCertificationRatings() {
			return Collections.emptyList();
		}

		@NonNull
		@Override
		public Observable<Boolean> setFavouriteState(boolean state) {
			// Both favourite observables emit a single null value; setting state stores nothing.
			return Observable.just(null);
		}

		@NonNull
		@Override
		public Observable<Boolean> getFavouriteState() {
			return Observable.just(null);
		}

		@NonNull
		@Override
		public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
			return Collections.emptyList();
		}
	};
}
