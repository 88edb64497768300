/*
 * Extends the image-bearing item with a rating, a metadata block, a provider id, an original name,
 * a year, a studio, genres, a "new" flag and external rating data, and answers the MultiMedia
 * queries from them. Many getters prefer a field set directly on the item and fall back to the
 * MetaInfo block for the title, year, original name and genres. Missing objects are replaced by
 * EMPTY instances. The Parcel constructor and writeToParcel share one field order, and CREATOR
 * rebuilds instances from it.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.talnemex.baselib.mediacontent.CastMember;
import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.ExtraVideo;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.baselib.mediacontent.Person;
import com.talnemex.baselib.mediacontent.ProductionCompany;
import com.talnemex.baselib.mediacontent.Quote;
import com.talnemex.baselib.mediacontent.simple.SimpleCertificationRating;
import com.talnemex.baselib.mediacontent.simple.SimpleLanguage;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class BaseDataRated extends BaseDataImages implements MultiMedia {

	private Rating							rating;

	private MetaInfo						metadata;

	private String 							content_provider_id;

	public String							original_name;

	public String							year;

	private Studio							studio;

	private ArrayList<BaseNamedItem>		genres;

	/**
	 * "new" is a Java keyword, so the JSON key is mapped to this field through the annotation.
	 */
	@SerializedName("new")
	private boolean 						is_new;

	private RatingData						rating_data;

	public BaseDataRated() {
		super();
	}

	protected BaseDataRated(Parcel in) {
		// Reads after BaseDataImages' fields, in exactly the order writeToParcel writes them; any
		// new field must be added at the same position in both methods.
		super(in);
		rating = BaseParcelable.<Rating> readParcelableItem(in, Rating.CREATOR);
		metadata = BaseParcelable.<MetaInfo> readParcelableItem(in, MetaInfo.CREATOR);
		content_provider_id = in.readString();
		original_name = in.readString();
		year = in.readString();
		studio = BaseParcelable.<Studio> readParcelableItem(in, Studio.CREATOR);
		genres = in.createTypedArrayList(BaseNamedItem.CREATOR);
		// The flag travels as a byte, 1 or 0, matching writeToParcel.
		is_new = in.readByte() != 0;
		rating_data = BaseParcelable.readParcelableItem(in, RatingData.CREATOR);
	}

	public Rating getRating() {
		return rating != null ? rating : Rating.EMPTY;
	}

	public MetaInfo getMetaInfo() {
		return metadata != null ? metadata : MetaInfo.EMPTY;
	}

	public String getContentProviderId() {
		return content_provider_id;
	}

	@Override
	public int getDuration() {
		return getMetaInfo().getDuration();
	}

	@NonNull
	public HashMap<String, List<Person>> getCastMembers() {
		// Adds every actor and then every director from the metadata, each with name and id; the
		// layout of the returned map is decided by CastMember.Builder.
		final CastMember.Builder castMemberBuilder = new CastMember.Builder();
		for (BaseNamedItem crew : getMetaInfo().getActors()) {
			castMemberBuilder.addActor(crew.getName(), crew.getId());
		}
		for (BaseNamedItem crew : getMetaInfo().getDirectors()) {
			castMemberBuilder.addDirector(crew.getName(),crew.getId());
		}
		return castMemberBuilder.build();
	}

	@NonNull
	@Override
	public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
		return Collections.emptyList();
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public List<? extends CertificationRating> getCertificationRatings() {
		// Prefers the metadata age rating when it is a number, so "12" becomes the tag "12+".
		final String ageRating = getMetaInfo().getAgeRating();
		List<? extends CertificationRating> result;
		try {
			result = SimpleCertificationRating.fromTag(Integer.parseInt(ageRating) + "+");
		} catch (Exception e) {
			final AgeRestriction ageRestriction = getAgeRestriction();
			if (ageRestriction != AgeRestriction.ANYONE) {
				result = SimpleCertificationRating.fromTag(ageRestriction.getRating());
			} else {
				result = Collections.emptyList();
			}
		}
		return result;
	}

	@NonNull
	public BaseNamedItem getFirstGenre() {
		return genres != null && genres.size() > 0 ? genres.get(0) : BaseNamedItem.EMPTY;
	}

	@NonNull
	@Override
	public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
		// Falls back to metadata genres only when the field is null; a non-null empty list is
		// returned as it is.
		return genres == null ? getMetaInfo().getGenres() : genres;
	}

	public boolean getIsNew() {
		return is_new;
	}

	@NonNull
	public List<? extends com.talnemex.baselib.mediacontent.Language> getLanguages() {
		return SimpleLanguage.RU;

	}

	@NonNull
	@Override
	public RatingCompat getMediaRating() {
		return RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, getRating().getValue());
	}


	@NonNull
	public String getOriginalName() {
		return !TextUtils.isEmpty(original_name) ? original_name : getMetaInfo().getOriginalTitle();
	}


	/**
	 * Uses only the item's own genres, not the metadata ones, joined with ", ", for example
	 * "Drama, Comedy".
	 */
	public String getPrintableGenres() {
		if (genres == null || genres.isEmpty()) { return ""; }

		List<String> printableGenres = new ArrayList<String>();
		for (BaseNamedItem genre : genres) {
			printableGenres.add(genre.getName());
		}
		return TextUtils.join(", ", printableGenres);
	}

	@NonNull
	@SuppressWarnings("unchecked")
	public List<? super ProductionCompany> getProductionCompanies() {
		// A raw list lets the Studio and the metadata studios go in together: the item's own
		// studio comes first, followed by every metadata studio.
		final List result = new ArrayList<ProductionCompany>();
		final ArrayList<BaseNamedItem> studios = getMetaInfo().getStudios();
		final Studio studio = this.studio;
		if (studio != null) {
			result.add(studio);
		}
		result.addAll(studios);
		return result;
	}

	@NonNull
	public List<? extends com.talnemex.baselib.mediacontent.Country> getProductionCountries() {
		return getMetaInfo().getCountries();
	}

	@NonNull
	@Override
	public String getProductionYear() {
		return getYear();
	}

	@NonNull
	public List<? extends Quote> getQuotes() {
		return Collections.emptyList();
	}

	@NonNull
	public LinkedHashMap<String, com.talnemex.baselib.mediacontent.Rating> getRatings() {
		final LinkedHashMap<String, com.talnemex.baselib.mediacontent.Rating> result =
				new LinkedHashMap<String, com.talnemex.baselib.mediacontent.Rating>();
		result.put("product", getRating());
		final RatingData ratingData = this.rating_data;
		if (ratingData != null) {
			final RatingData.InnerDataRatingWrapper kinopoisk = ratingData.getKinopoisk();
			if (kinopoisk != null) {
				result.put("kinopoisk", kinopoisk);
			}
			final RatingData.InnerDataRatingWrapper imdb = rating_data.getImdb();
			if (imdb != null) {
				result.put("imdb", imdb);
			}
		}
		return result;
	}

	@NonNull
	public Studio getStudio() {
		return studio == null ? Studio.EMPTY : studio;
	}

	@NonNull
	@Override
	public String getSubtitle() {
		return getOriginalName();
	}

	@NonNull
	@Override
	public String getTitle() {
		// An empty own name falls back to the metadata title.
		return TextUtils.isEmpty(name) ? getMetaInfo().getTitle() : getName();
	}


	@Nullable
	public ExtraVideo getTeaser() {
		return null;
	}

	@Nullable
	public ExtraVideo getTrailer() {
		return null;
	}


	@NonNull
	public String getYear() {
		// An empty own year falls back to the metadata year; getProductionYear returns this value.
		return TextUtils.isEmpty(year) ? getMetaInfo().getYear() : year;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		BaseParcelable.writeParcelableItem(rating, flags, dest);
		BaseParcelable.writeParcelableItem(metadata, flags, dest);
		dest.writeString(content_provider_id);
		dest.writeString(original_name);
		dest.writeString(year);
		BaseParcelable.writeParcelableItem(studio, flags, dest);
		// Written as a typed list so that createTypedArrayList with BaseNamedItem.CREATOR can read
		// it back.
		dest.writeTypedList(genres);
		dest.writeByte((byte) (is_new ? 1 : 0));
		BaseParcelable.writeParcelableItem(rating_data, flags, dest);
	}

	@NonNull
	@Override
	public ImageMap getImageMap() {
		return this;
	}

	@Override
	public int getPlanState() {
		return 0;
	}

	@NonNull
	public String getReleaseDate() {
		return "";
	}

	/**
	 * Rebuilds a BaseDataRated from a parcel through the protected constructor, which reads the
	 * whole chain of superclass fields first.
	 */
	public static final Creator<BaseDataRated> CREATOR = new Creator<BaseDataRated>() {

		@Override
		public BaseDataRated createFromParcel(Parcel source) {
			return new BaseDataRated(source);
		}

		@Override
		public BaseDataRated[] newArray(int size) {
			return new BaseDataRated[size];
		}
	};
}
