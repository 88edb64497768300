package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.interfaces.IMediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a movie: a title, plan ids, sections, rent options, duration and a web link, layered
 * over the rated base data. It is exposed through the content, media-info and movie interfaces.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them after the
 * base class's data. Equality and hashing add only the title to the base class's versions. Getters
 * supply defaults: an empty plan list, an empty web URL, and a sections list built from "movies".
 */
public class Movie extends BaseDataRated implements IContent, IMediaInfo, com.talnemex.baselib.mediacontent.Movie<Stream, Meta, ItemsCollection> {
	/**
	 * Value returned by describeContents.
	 */
	public static final int TYPE = 102;

	public static final Movie EMPTY = new Movie();


	@SuppressWarnings("UnusedDeclaration")
	public static final Parcelable.Creator<Movie> CREATOR = new Parcelable.Creator<Movie>() {
		public Movie[] newArray(int size) {
			return new Movie[size];
		}

		public Movie createFromParcel(Parcel source) {
			return new Movie(source);
		}
	};

	public String title;
	private ArrayList<String> plan_ids;
	private ArrayList<String> sections;
	private ArrayList<Rent> rents;
	private int duration;
    private String web_url;

    public Movie() {}

    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (Movie.class != obj.getClass())
			return false;
		Movie other = (Movie) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        // Rents serve as the available plans. A null rent list becomes a new empty list.
        return rents == null ? new ArrayList<Rent>(0) : rents;
    }

	@Override
	public int getDuration() {
		return duration;
	}

	public ArrayList<String> getPlanIds() {
		return plan_ids == null ? new ArrayList<String>(0) : plan_ids;
	}

	public ArrayList<Rent> getRents() {
		// Unlike getAvailablePlans, this returns the raw field, which can be null.
		return rents;
	}

    public String getWebUrl() {
        // TextUtils.isEmpty is true for both null and "", so this never returns null.
        return TextUtils.isEmpty(web_url) ? "" : web_url;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Only the title is mixed into the base hash, matching the title-only comparison in
		// equals.
		result = prime * result + (title == null ? 0 : title.hashCode());
		return result;
	}

    @Override
	public String toString() {
		return "Movie [title=" + title + ", duration=" + duration + ", images="
				+ images + ", id=" + id + ", name=" + name + ", description="
				+ description + ", rents=" + rents
                + ",web_url=" + web_url + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(title);
		dest.writeStringList(plan_ids);
		dest.writeStringList(sections);
		// A presence byte followed by writeList. The constructor checks the same byte and reads
		// the elements with Movie's class loader.
		if (rents == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(rents);
		}
		dest.writeInt(duration);
        dest.writeString(web_url);
	}

	protected Movie(Parcel source) {
		super(source);
		title = source.readString();
		plan_ids = source.createStringArrayList();
		sections = source.createStringArrayList();
		if (source.readByte() == 1) {
			rents = new ArrayList<Rent>();
			source.readList(rents, Movie.class.getClassLoader());
		} else {
			rents = null;
		}
		duration = source.readInt();
        web_url = source.readString();
	}

	@Override
	public ArrayList<String> getSections() {
        // A null or empty list falls back to the list built by BaseData.createStringList from
        // "movies".
        if(sections != null && !sections.isEmpty()){
            return sections;
        }
        return BaseData.createStringList("movies");
    }

    @Override
    public int describeContents() {
        // Returns TYPE (102) instead of the flags value most Parcelables return.
        return TYPE;
    }

    @Override
    public int getPlanState() {
        return 0;
    }

    @Override
    public void writeToMediaInfoBundle(@NonNull Bundle target) {
        // Fills fixed keys: the id, the name as the title, the description as the subtitle,
        // is_live set to false and object set to "movie".
        target.putString("id", getId());
        target.putString("title", getName());
        target.putString("subtitle", getDescription());
        target.putBoolean("is_live", false);
        target.putString("object", "movie");

        // Prefers the poster image and falls back to the screenshot when the poster is missing or
        // empty. The chosen image, which may still be null, is stored under both v_poster and
        // poster.
        IImage vPoster = getImage("poster");
        if(vPoster == null || vPoster.isEmpty()){
            vPoster = getImage("screenshot");
        }
        target.putParcelable("v_poster", vPoster);
        target.putParcelable("poster", vPoster);
    }
}
