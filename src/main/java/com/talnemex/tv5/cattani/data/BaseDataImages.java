/*
 * Abstract base for content items that adds images, an age restriction, audio and video quality
 * and an access level to BaseData. It adapts them to the MultiMedia, ImageMap and IContent
 * interfaces and returns fixed empty defaults for the data it doesn't hold. Missing images and a
 * missing age restriction are replaced by the EMPTY and ANYONE instances. Favourite state is read
 * and changed through application loaders, and only when AuthManager reports the user as
 * authorized. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.media.RatingCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.data.BaseData;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public abstract class BaseDataImages extends BaseData implements MultiMedia, ImageMap, IContent {

	protected Images					images;

	private AgeRestriction				age_restriction;

	private String						audio_quality;

	private String						video_quality;

	private int 						access_level;

	
	
	public BaseDataImages() {
		super();
	}
	
	public BaseDataImages(String id, String name, String description) {
		super(id, name, description);
	}

	/**
	 * Reads after the superclass fields, in the order writeToParcel writes: images, age
	 * restriction, audio quality, video quality, access level.
	 */
	protected BaseDataImages(Parcel in) {
		super(in);
		images = BaseParcelable.readParcelableItem(in, Images.CREATOR);
		age_restriction = BaseParcelable.readParcelableItem(in, AgeRestriction.CREATOR);
		audio_quality = in.readString();
		video_quality = in.readString();
		access_level = in.readInt();
	}

	@Override
	public IImage getImage(String imageName) {
		// Goes through getImages, so a missing image map is answered by Images.EMPTY instead of
		// failing on null.
		return getImages().getImage(imageName);
	}

	public Images getImages() {
		return (images != null) ? images : Images.EMPTY;
	}

	@Override
	public AgeRestriction getAgeRestriction() {
		return age_restriction != null ? age_restriction : AgeRestriction.ANYONE;
	}

	/**
	 * @return the audio_quality
	 */
	public String getAudioQuality() {
		return audio_quality;
	}

	/**
	 * @return the video_quality
	 */
	public String getVideoQuality() {
		return video_quality;
	}

	@Override
	public int getAccessLevel() {
		return access_level;
	}

	@Override
	public List<String> getSections() {
		return Collections.emptyList();
	}

	@Nullable
	@Override
	public IImage getTvImage(final int imageType) {
		final IImage result;
		// Types 0 to 2 take the first image found among poster, screenshot and preview, type 3
		// takes the logo, and any other type gives null.
		switch (imageType) {
			case 0:
			case 1:
			case 2:
				result = getImage("poster", "screenshot", "preview");
				break;
			case 3:
				result = getImage("logo");
				break;
			default:
				result = null;
				break;
		}
		// Turns the EMPTY instance into null to honour @Nullable, so callers only need to test for
		// null.
		return result == Image.EMPTY ? null : result;

	}

	@Override
	public int getDuration() {
		return 0;
	}

	@NonNull
	@Override
	public RatingCompat getMediaRating() {
		return RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
	}


	@Override
	public int getPlanState() {
		return 0;
	}


	@NonNull
	@SuppressWarnings("WeakerAccess")
	@Override
	public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
		return Collections.emptyList();
	}


	@NonNull
	@Override
	public List<? extends CertificationRating> getCertificationRatings() {
		return Collections.emptyList();
	}

	@NonNull
	@Override
	public ImageMap getImageMap() {
		return this;
	}

	@NonNull
	@Override
	public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
		return Collections.emptyList();
	}

	@NonNull
	@Override
	public String getSubtitle() {
		return getDescription();
	}

	@NonNull
	@Override
	public String getTitle() {
		return getName();
	}


	@NonNull
	@Override
	public Observable<Boolean> getFavouriteState() {
		// Without authorization, no loader is called and the observable emits a single null.
		Observable<Boolean> result = Observable.just(null);
		if (AuthManager.getInstance().isAuthorized()) {
			final Bundle requestParams = new Bundle();
			// The loader gets this item under "item" in the request bundle.
			requestParams.putParcelable("item", this);
			result = TvApplication.getInstance().getBundleFromLoader(
					Loaders.FAVORITES_CHECK, requestParams)
					.map(new Func1<Bundle, Boolean>() {
						@Override
						public Boolean call(Bundle bundle) {
							// Bundle.getBoolean returns false when "is_favorites" is missing, so a
							// reply without it reads as "not a favourite".
							return bundle.getBoolean("is_favorites");
						}
					});
		}
		return result;
	}

	@NonNull
	@Override
	public Observable<Boolean> setFavouriteState(final boolean add) {
		Observable<Boolean> result = Observable.just(null);
		if (AuthManager.getInstance().isAuthorized()) {
			// 20 adds to favourites, 21 removes from them
			final int loaderId = add ? 20
					: 21;
			final Bundle requestParams = new Bundle();
			requestParams.putParcelable("item", this);
			result = TvApplication.getInstance().getBundleFromLoader(loaderId, requestParams)
					.map(new Func1<Bundle, Boolean>() {
						@Override
						public Boolean call(Bundle bundle) {
							// Unlike getFavouriteState, a reply without "is_favorites" maps to
							// null here, not false.
							return bundle.containsKey("is_favorites") ?
									bundle.getBoolean("is_favorites") :
									null;
						}
					});
		}
		return result;
	}

	@NonNull
	@Override
	public String getProductionYear() {
		return "";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor; writeParcelableItem is paired with
		// readParcelableItem for the fields that may be null.
		super.writeToParcel(dest, flags);
		BaseParcelable.writeParcelableItem(images, flags, dest);
		BaseParcelable.writeParcelableItem(age_restriction, flags, dest);
		dest.writeString(audio_quality);
		dest.writeString(video_quality);
		dest.writeInt(access_level);
	}

	@Override
	public IImage getImage(String... keys) {
		// Tries the keys in order and returns the first image that isn't EMPTY. For example, with
		// no poster but a screenshot, ("poster", "screenshot", "preview") returns the screenshot.
		// It returns EMPTY when keys is null or none of them match.
		IImage result = Image.EMPTY;
		if (keys == null) { return result; }
		for (String key : keys) {
			result = getImages().getImage(key);
			// Compares by identity with the shared EMPTY instance, which getImages().getImage uses
			// to mean "not found".
			if (Image.EMPTY != result) {
				break;
			}
		}
		return result;
	}
}
