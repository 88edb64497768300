/*
 * Holds the descriptive data for one piece of content and moves it across Android Parcels: titles,
 * year, ratings, duration, people, genres, countries, studios and subscription ids. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, after BaseItem's
 * own portion, so the two methods must change together. List getters return an empty list instead
 * of null. The getPrintable methods join names with ", " for display. equals and hashCode cover
 * the same set of fields declared in this class, which keeps them consistent with each other.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseItem;

import java.util.ArrayList;

/**
 * Meta information about content
 *
 */
public class MetaInfo extends BaseItem {
	/**
	 * Shared default instance made by the no-argument constructor. Every field keeps its default
	 * value except in_subscriptions, which starts as an empty list.
	 */
	public static final MetaInfo EMPTY = new MetaInfo();

	/**
	 * The framework calls createFromParcel to rebuild an instance through the private Parcel
	 * constructor, and newArray to size arrays of them.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<MetaInfo> CREATOR = new Parcelable.Creator<MetaInfo>() {
		@Override
		public MetaInfo[] newArray(int size) {
			return new MetaInfo[size];
		}

		@Override
		public MetaInfo createFromParcel(Parcel source) {
			return new MetaInfo(source);
		}
	};
	private float rating;
	private float popularity;
	private boolean taken_off;
	private boolean is_russian;
	private String year;
	private String title_en;
	private String title_ru;
	private int duration;
	private int votes;
	private ArrayList<BaseNamedItem> actors;
	private ArrayList<BaseNamedItem> directors;
	private ArrayList<Genre> genres;
	private ArrayList<BaseNamedItem> countries;
	private ArrayList<BaseNamedItem> studios;
	private String age_rating;
	private String decsription;
	private String duration_text;

	/**
	 * Initialised here because readStringList in the Parcel constructor fills an existing list
	 * rather than creating one. The field initialiser runs before the constructor body, so the
	 * list already exists when that call is made.
	 */
	private ArrayList<String> in_subscriptions = new ArrayList<String>();

    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals a MetaInfo.
		if (MetaInfo.class != obj.getClass())
			return false;
		MetaInfo other = (MetaInfo) obj;
		if (actors == null) {
			if (other.actors != null)
				return false;
		} else if (!actors.equals(other.actors))
			return false;
		if (age_rating == null) {
			if (other.age_rating != null)
				return false;
		} else if (!age_rating.equals(other.age_rating))
			return false;
		if (countries == null) {
			if (other.countries != null)
				return false;
		} else if (!countries.equals(other.countries))
			return false;
		if (decsription == null) {
			if (other.decsription != null)
				return false;
		} else if (!decsription.equals(other.decsription))
			return false;
		if (directors == null) {
			if (other.directors != null)
				return false;
		} else if (!directors.equals(other.directors))
			return false;
		if (duration != other.duration)
			return false;
		if (duration_text == null) {
			if (other.duration_text != null)
				return false;
		} else if (!duration_text.equals(other.duration_text))
			return false;
		if (genres == null) {
			if (other.genres != null)
				return false;
		} else if (!genres.equals(other.genres))
			return false;
		if (in_subscriptions == null) {
			if (other.in_subscriptions != null)
				return false;
		} else if (!in_subscriptions.equals(other.in_subscriptions))
			return false;
		if (is_russian != other.is_russian)
			return false;
		// Comparing floatToIntBits compares bit patterns. NaN therefore equals NaN, and 0.0f
		// differs from -0.0f, which matches the way hashCode folds the same floats.
		if (Float.floatToIntBits(popularity) != Float
				.floatToIntBits(other.popularity))
			return false;
		if (Float.floatToIntBits(rating) != Float.floatToIntBits(other.rating))
			return false;
		if (studios == null) {
			if (other.studios != null)
				return false;
		} else if (!studios.equals(other.studios))
			return false;
		if (taken_off != other.taken_off)
			return false;
		if (title_en == null) {
			if (other.title_en != null)
				return false;
		} else if (!title_en.equals(other.title_en))
			return false;
		if (title_ru == null) {
			if (other.title_ru != null)
				return false;
		} else if (!title_ru.equals(other.title_ru))
			return false;
		if (votes != other.votes)
			return false;
		if (year == null) {
			if (other.year != null)
				return false;
		} else if (!year.equals(other.year))
			return false;
		return true;
	}

	public ArrayList<BaseNamedItem> getActors() {

		// A null field yields a new empty list on each call, so changes to that result do not
		// reach this object. A non-null field is returned live.
		return actors == null ? new ArrayList<BaseNamedItem>(0) : actors;

	}

	public String getAgeRating() {
		return age_rating;
	}

	public ArrayList<BaseNamedItem> getCountries() {
		return countries == null ? new ArrayList<BaseNamedItem>(0) : countries;
	}

	public String getDecsription() {
		return decsription;
	}

	public ArrayList<BaseNamedItem> getDirectors() {
		return directors == null ? new ArrayList<BaseNamedItem>(0) : directors;
	}

	public int getDuration() {
		return duration;
	}

	public String getDurationText() {
		return duration_text;
	}

	@NonNull
	public Genre getFirstGenre() {
		// Falls back to Genre.EMPTY when the list is null or has no elements, so the NonNull
		// contract holds.
		return genres == null || genres.size() <= 0 ? Genre.EMPTY
				: genres.get(0);
	}

	public ArrayList<Genre> getGenres() {
		return genres == null ? new ArrayList<Genre>(0) : genres;
	}

    /**
     * Reads title_en. Null becomes "".
     */
    @NonNull
    public String getOriginalTitle() {
        return title_en == null ? "" : title_en;
    }

	public float getPopularity() {
		return popularity;
	}

	public String getPrintableActors() {
		return getPrintableValues(actors);
	}

	public String getPrintableCountries() {
		return getPrintableValues(countries);
	}

	public String getPrintableDirectors() {
		return getPrintableValues(directors);
	}

	/**
	 * Joins genre names with ", ". For example, genres named A and B give "A, B". Null or empty
	 * input gives "".
	 */
	public String getPrintableGenres() {
		if (genres == null || genres.isEmpty()) {
			return "";
		} else {
			final StringBuilder stringBuilder = new StringBuilder();
			for (final Genre genre : genres) {
				stringBuilder.append(genre.getName()).append(", ");
			}
			// Cuts the trailing ", " added after the last name. The non-empty check above
			// guarantees that at least those two characters were appended.
			stringBuilder.setLength(stringBuilder.length() - 2);
			return stringBuilder.toString();
		}
	}

	public String getPrintableStudios() {
		return getPrintableValues(studios);
	}

	/**
	 * Null or empty input gives "". Otherwise names are joined with ", ", so items named X, Y and
	 * Z give "X, Y, Z". A null name is appended as the text "null".
	 */
	public String getPrintableValues(final ArrayList<? extends BaseNamedItem> values) {
		if (values == null || values.isEmpty()) {
			return "";
		} else {
			final StringBuilder stringBuilder = new StringBuilder();
			for (final BaseNamedItem person : values) {
				stringBuilder.append(person.getName()).append(", ");
			}
			stringBuilder.setLength(stringBuilder.length() - 2);
			return stringBuilder.toString();
		}
	}

	public float getRating() {
		return rating;
	}

	public ArrayList<BaseNamedItem> getStudios() {
		return studios == null ? new ArrayList<BaseNamedItem>(0) : studios;
	}

    /**
     * Returns the live list, not a copy and not a defaulted one.
     */
    public ArrayList<String> getSubscriptionIds() {
        return in_subscriptions;
    }

    /**
     * Reads title_ru. Null becomes "".
     */
    @NonNull
	public String getTitle() {
		return title_ru == null ? "" : title_ru;
	}

	public int getVotes() {
		return votes;
	}

	@NonNull
	public String getYear() {
		return year == null ? "" : year;
	}

    @Override
	public int hashCode() {
		// Folds the fields compared in equals with multiplier 31, starting from 1. Null objects
		// add 0. Booleans add 1231 for true or 1237 for false, the same values Boolean.hashCode
		// uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + (actors == null ? 0 : actors.hashCode());
		result = prime * result + (age_rating == null ? 0 : age_rating.hashCode());
		result = prime * result
				+ (countries == null ? 0 : countries.hashCode());
		result = prime * result
				+ (decsription == null ? 0 : decsription.hashCode());
		result = prime * result
				+ (directors == null ? 0 : directors.hashCode());
		result = prime * result + duration;
		result = prime * result
				+ (duration_text == null ? 0 : duration_text.hashCode());
		result = prime * result + (genres == null ? 0 : genres.hashCode());
		result = prime * result
				+ (in_subscriptions == null ? 0 : in_subscriptions.hashCode());
		result = prime * result + (is_russian ? 1231 : 1237);
		result = prime * result + Float.floatToIntBits(popularity);
		result = prime * result + Float.floatToIntBits(rating);
		result = prime * result + (studios == null ? 0 : studios.hashCode());
		result = prime * result + (taken_off ? 1231 : 1237);
		result = prime * result + (title_en == null ? 0 : title_en.hashCode());
		result = prime * result + (title_ru == null ? 0 : title_ru.hashCode());
		result = prime * result + votes;
		result = prime * result + (year == null ? 0 : year.hashCode());
		return result;
	}

    public boolean isRussian() {
        return is_russian;
    }

    public boolean isTakenOff() {
		return taken_off;
	}

	@Override
	public String toString() {
		return "MetaInfo [rating=" + rating + ", popularity=" + popularity
				+ ", taken_off=" + taken_off + ", is_russian=" + is_russian
				+ ", year=" + year + ", title_en=" + title_en + ", title_ru="
				+ title_ru + ", duration=" + duration + ", votes=" + votes
				+ ", actors=" + actors + ", directors=" + directors
				+ ", countries=" + countries + ", studios=" + studios
				+ ", genres=" + genres + ", age_rating=" + age_rating
				+ ", decsription=" + decsription + ", duration_text="
				+ duration_text + ", in_subscriptions=" + in_subscriptions + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// BaseItem's data is written first, and the Parcel constructor calls super(source) first
		// to read it back from the same position.
		super.writeToParcel(dest, flags);
		dest.writeFloat(rating);
		dest.writeFloat(popularity);
		dest.writeByte((byte) (taken_off ? 1 : 0));
		dest.writeByte((byte) (is_russian ? 1 : 0));
		dest.writeString(year);
		dest.writeString(title_en);
		dest.writeString(title_ru);
		dest.writeInt(duration);
		dest.writeInt(votes);
		// writeTypedList writes a count (-1 for a null list) followed by each element.
		// createTypedArrayList turns -1 back into null, so null lists survive the round trip.
		dest.writeTypedList(actors);
		dest.writeTypedList(directors);
		dest.writeTypedList(genres);
		dest.writeTypedList(countries);
		// studios uses a presence byte and writeList instead of a typed list. writeList writes
		// each element's type along with its data, and the constructor checks the same byte before
		// reading.
		if (studios == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(studios);
		}
		dest.writeString(age_rating);
		dest.writeString(decsription);
		dest.writeString(duration_text);
		dest.writeStringList(in_subscriptions);
	}

	private MetaInfo(Parcel source) {
		super(source);
		rating = source.readFloat();
		popularity = source.readFloat();
		taken_off = source.readByte() != 0;
		is_russian = source.readByte() != 0;
		year = source.readString();
		title_en = source.readString();
		title_ru = source.readString();
		duration = source.readInt();
		votes = source.readInt();
		actors = source.createTypedArrayList(BaseNamedItem.CREATOR);
		directors = source.createTypedArrayList(BaseNamedItem.CREATOR);
		genres = source.createTypedArrayList(Genre.CREATOR);
		countries = source.createTypedArrayList(BaseNamedItem.CREATOR);
		// A byte of 1 means a list follows, which is read with this class's loader so the element
		// classes resolve. Any other byte restores null.
		if (source.readByte() == 1) {
			studios = new ArrayList<BaseNamedItem>();
			source.readList(studios, MetaInfo.class.getClassLoader());
		} else {
			studios = null;
		}
		age_rating = source.readString();
		decsription = source.readString();
		duration_text = source.readString();
		// Fills the list created by the field initialiser with the parcelled strings.
		source.readStringList(in_subscriptions);
	}

    /**
     * Leaves every field at its default except the pre-created subscription list.
     */
    public MetaInfo() {}
}
