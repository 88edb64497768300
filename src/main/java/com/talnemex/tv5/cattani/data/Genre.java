/*
 * Parcelable genre value made of an id and a title. Getters return "" for nulls, and it carries no
 * images. Equality and hashing use both fields null-safely, and the parcel format is the id
 * followed by the title.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.BaseItem;

public class Genre extends BaseItem implements com.talnemex.baselib.mediacontent.Genre {
	/**
	 * Both fields are null; `getId` and `getName` return "" for it, but `toString` returns null.
	 */
	public static final Genre EMPTY = new Genre(null, null);
	private String genre_id;
	private String title;

	public Genre(String genre_id, String title) {
		this.genre_id = genre_id;
		this.title = title;
	}

	@NonNull
	@Override
	public String getId() {
		return genre_id == null ? "" : genre_id;
	}

	@Nullable
	@Override
	public ImageMap getImages() {
		return null;
	}

	@NonNull
	@Override
	public String getName() {
		return title == null ? "" : title;
	}

	@Override
	public String toString() {
		// Returns the raw title, which can be null, unlike `getName`.
		return title;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as id then title, the same order the private constructor reads them.
		dest.writeString(genre_id);
		dest.writeString(title);
	}

	private Genre(Parcel in) {
		genre_id = in.readString();
		title = in.readString();
	}

	public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {

		@Override
		public Genre createFromParcel(Parcel source) {
			return new Genre(source);
		}

		@Override
		public Genre[] newArray(int size) {
			return new Genre[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || Genre.class != o.getClass()) return false;
		Genre genre = (Genre) o;
		// Two null ids, or two null titles, count as equal; `hashCode` uses the same two fields,
		// so it stays consistent with this.
		if (genre_id != null ? !genre_id.equals(genre.genre_id) : genre.genre_id != null) return false;
		if (title != null ? !title.equals(genre.title) : genre.title != null) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = genre_id != null ? genre_id.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		return result;
	}
}
