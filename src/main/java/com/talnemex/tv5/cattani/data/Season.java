package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.tv5.data.BaseData;

/**
 * One season of a series, as the seasons loaders and an episode's "season" give it: id, name and
 * description, then "number", "year" and "web_url". Identity, as used by equals and hashCode, is
 * the base identity plus number, year and web URL.
 */
public class Season extends BaseData {

	/**
	 * Returned by describeContents, so payment screens can tell a season apart from other items.
	 */
	public static final int TYPE = 108;

	public static final Parcelable.Creator<Season> CREATOR = new Parcelable.Creator<Season>() {

		@Override
		public Season createFromParcel(Parcel source) {
			return new Season(source);
		}

		@Override
		public Season[] newArray(int size) {
			return new Season[size];
		}
	};

	/**
	 * Stands in for an episode's missing season: no id or name, number and year 0.
	 */
	public static final Season EMPTY = new Season();

	private int number;

	/**
	 * 0 when unknown.
	 */
	private int year;

	private String web_url;

	public Season() {
	}

	/**
	 * Reads the base fields, then number, year and web URL, the order writeToParcel writes them.
	 */
	private Season(Parcel in) {
		super(in);
		number = in.readInt();
		year = in.readInt();
		web_url = in.readString();
	}

	public int getNumber() {
		return number;
	}

	public int getYear() {
		return year;
	}

	public String getWebUrl() {
		return TextUtils.isEmpty(web_url) ? "" : web_url;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base comparison checks the exact class as well.
		if (!super.equals(obj))
			return false;
		Season other = (Season) obj;
		if (number != other.number || year != other.year)
			return false;
		return web_url == null ? other.web_url == null : web_url.equals(other.web_url);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + number;
		result = prime * result + year;
		result = prime * result + (web_url == null ? 0 : web_url.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Season [id=" + id + ", name=" + name + ", number=" + number + ", year=" + year
				+ ", web_url=" + web_url + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(number);
		dest.writeInt(year);
		dest.writeString(web_url);
	}
}
