package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for a parcelables collection; only a key to an in-memory cache of the items
 * is written to the parcel.
 * 
 */
public class ParcelableCollection extends BaseParcelable {

	public static final Creator<ParcelableCollection> CREATOR = new Creator<ParcelableCollection>() {

		@Override
		public ParcelableCollection createFromParcel(final Parcel source) {
			return new ParcelableCollection(source);
		}

		@Override
		public ParcelableCollection[] newArray(final int size) {
			return new ParcelableCollection[size];
		}

	};

	/**
	 * Get an array list of parcelables from a Bundle or a ParcelableCollection.
	 * 
	 * @param bundle
	 *            The bundle.
	 * @param key
	 *            Key to ArrayList or ParcelableCollection with elements.
	 * @return an array list of parcelables.
	 */
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle bundle, String key) {

		// Never returns null. A missing bundle, key or value all give a new empty list.
		if (bundle == null || key == null)
			return new ArrayList<>(0);

		// A real ArrayList under the key wins. Otherwise the value is taken as a
		// ParcelableCollection, and a different Parcelable type under that key throws
		// ClassCastException.
		ArrayList<T> result = bundle.getParcelableArrayList(key);

		if (result == null) {
			ParcelableCollection collection = (ParcelableCollection) bundle.getParcelable(key);
			if (collection != null)
				result = collection.getList();
			else
				result = new ArrayList<>(0);
		}

		return result;
	}

	/**
	 * Get an array list of parcelables from an Intent or a ParcelableCollection.
	 * 
	 * @param intent
	 *            Intent.
	 * @param key
	 *            Key to ArrayList or ParcelableCollection with elements.
	 * @return an array list of parcelables.
	 */
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Intent intent, String key) {

		if (intent == null || key == null)
			return new ArrayList<T>(0);

		ArrayList<T> result = intent.getParcelableArrayListExtra(key);

		if (result == null) {
			// Same lookup order as the Bundle overload, applied to intent extras.
			ParcelableCollection collection = intent.getParcelableExtra(key);
			if (collection != null)
				result = collection.getList();
			else
				result = new ArrayList<T>(0);
		}

		return result;
	}

	private final Parcelable[] mItems;

	/**
	 * mItems is null when the cached array was evicted or the key came from another process;
	 * getList turns that into an empty list.
	 */
	private ParcelableCollection(final Parcel source) {
		mItems = readLargeArray(source);
	}

	public ParcelableCollection(final List<? extends Parcelable> list) {
		if (list == null) {
			mItems = new Parcelable[0];
		} else {
			// A new array, so later changes to the list's size do not reach this collection. The
			// elements themselves are shared.
			mItems = list.toArray(new Parcelable[list.size()]);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Parcelable> ArrayList<T> getList() {

		if (mItems == null)
			return new ArrayList<>(0);

		final int size = mItems.length;
		final ArrayList<T> list = new ArrayList<>(size);

		for (int i = 0; i < size; ++i) {
			list.add((T) mItems[i]);
		}

		return list;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Only a cache key is written; the items stay in this process's memory.
		writeLargeArray(mItems, dest);
	}
}
