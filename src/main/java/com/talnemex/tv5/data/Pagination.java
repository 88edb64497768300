/*
 * Carries paging metadata for a list response (limit, offset, counts and a next-page URL) as a
 * Parcelable item with value equality over all six fields.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Pagination extends BaseItem {
	

	@Override
	public String toString() {
		return "Pagination [limit=" + limit + ", offset=" + offset + ", total="
				+ total + ", total_count=" + total_count + ", count=" + count
				+ ", next_url=" + next_url + "]";
	}

	/**
	 * Two total fields exist; getTotalCount decides which one counts.
	 */
	private int limit;
	protected int offset;
	private int total;
	private int total_count;
	protected int count;
	private String next_url;

	/**
	 * total_count is written before total, and Pagination(Parcel) reads them in that same order,
	 * so the two must change together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(limit);
		dest.writeInt(offset);
		dest.writeInt(total_count);
		dest.writeInt(total);
		dest.writeInt(count);
		dest.writeString(next_url);
	}

	public static final Parcelable.Creator<Pagination> CREATOR = new Parcelable.Creator<Pagination>() {
		public Pagination createFromParcel(Parcel source) {
			return new Pagination(source);
		}

		public Pagination[] newArray(int size) {
			return new Pagination[size];
		}
	};

    private Pagination(Parcel in) {
        super(in);
        limit = in.readInt();
        offset = in.readInt();
        total_count = in.readInt();
        total = in.readInt();
        count = in.readInt();
        next_url = in.readString();
    }

    /**
     * Prefers total_count when it is positive and otherwise falls back to total; e.g. total_count
     * 0 and total 57 give 57, and a negative total_count also falls back.
     */
    public int getTotalCount() {
        int count = total_count > 0 ? total_count : total;
        return count;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + count;
		result = prime * result + limit;
		result = prime * result
				+ ((next_url == null) ? 0 : next_url.hashCode());
		result = prime * result + offset;
		result = prime * result + total;
		result = prime * result + total_count;
		return result;
	}

	/**
	 * Requires the exact class and compares every field, in line with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Pagination.class != obj.getClass())
			return false;
		Pagination other = (Pagination) obj;
		if (count != other.count)
			return false;
		if (limit != other.limit)
			return false;
		if (next_url == null) {
			if (other.next_url != null)
				return false;
		} else if (!next_url.equals(other.next_url))
			return false;
		if (offset != other.offset)
			return false;
		if (total != other.total)
			return false;
		if (total_count != other.total_count)
			return false;
		return true;
	}


}
