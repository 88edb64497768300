package com.talnemex.baselib.parcelables;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.IdRes;
import androidx.collection.LruCache;

import com.talnemex.baselib.R;
import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.utils.LogTv;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Base global class for all parcelable objects. Implements methods for read/write parcelable item,
 * parcelable list and sparse array
 * 
 */
public abstract class BaseParcelable implements Parcelable {

	/**
	 * Log tag used when a class named in a parcel cannot be loaded.
	 */
	private static final String TAG = "BaseParcelable";

	protected static final String EMPTY_STRING = "";

	/**
	 * Holds at most 10 arrays written by writeLargeArray, keyed by a random int. Only that int
	 * goes into the parcel, so the items can be read back only in this process and only until 10
	 * newer arrays push them out.
	 */
	private static final LruCache<Integer, Parcelable[]> ITEMS = new LruCache<Integer, Parcelable[]>(10);

    private static final Random RAND = new Random();

    /**
     * A resource id used as a sentinel int. It takes the place of a size or presence flag and is
     * only ever compared for equality.
     */
    @IdRes
	protected static final int FLAG_NULL = R.id.null_value;

	/**
	 * Deep comparison: nested Bundles are compared recursively and other values with equals(). A
	 * key whose value is null matches only if the other bundle also contains that key. Two null
	 * bundles are equal.
	 */
	public static boolean equalBundles(final Bundle one, final Bundle two) {
		if (one == null) {
			return two == null;
		}

		if (two == null) {
			return false;
		}

		// With equal sizes, checking only the keys of one bundle is enough to cover both.
		if (one.size() != two.size()) {
			return false;
		}
        Set<String> keySet = one.keySet();
        for (String key : keySet) {
			Object valueOne = one.get(key);
			Object valueTwo = two.get(key);
			if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
				if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
					return false;
				}
			} else if (valueOne == null) {
				if (valueTwo == null && two.containsKey(key)) {
					continue;
				} else {
					return false;
				}
			} else if (!valueOne.equals(valueTwo)) {
				return false;
			}
		}
		return true;
	}

    @SuppressWarnings("all")
	protected static <T> boolean equalsSparseArray(final SparseArray<T> one, final SparseArray<T> two) {
        if (one.equals(two))
			return true;
		int sizeOne = one.size();
		if (sizeOne != two.size()) {
			return false;
		}
		for (int i = 0; i < sizeOne; i++) {
			int key = one.keyAt(i);
			if (key != two.keyAt(i)) {
				return false;
			}
            T valueOne = one.valueAt(i);
            T valueTwo = two.valueAt(i);
			if (!valueOne.equals(valueTwo)) {
				return false;
			}
		}
		return true;
	}

	protected static ClassLoader getClassLoader() {
		return ParcelUtil.mBundleClassLoader;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Consumes one int from the parcel either way, so it must sit exactly where the writer put the
	 * flag.
	 */
	private static boolean isNull(final Parcel parcel) {
		return parcel.readInt() == FLAG_NULL;
	}

	protected static Bundle readBundle(final Parcel parcel) {
		return parcel.readBundle(getClassLoader());
	}

    /**
     * Pairs with writeDate, which writes -1 for a null date. Only -1 reads back as null.
     */
    protected static Date readDate(Parcel parcel) {
        long time = parcel.readLong();
        Date result;
        if (time == -1L) {
            result = null;
        } else {
            result = new Date(time);
        }
        return result;
    }

	/**
	 * Returns null when the key is no longer in ITEMS, and also when null was written.
	 */
	protected static Parcelable[] readLargeArray(Parcel parcel) {
		final int key = parcel.readInt();
		return ITEMS.get(key);
	}

	/**
	 * Reads a class name and looks up its public constructor taking a Parcel. Returns null if the
	 * name is null or lookup fails; failures are logged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Parcelable> Constructor<T> readParcelableConstructor(
			final ClassLoader classLoader, final Parcel parcel) {
		final String className = parcel.readString();
		if (className == null) {
			return null;
		}
		Class<T> clazz;
		try {
			if (classLoader == null) {
				clazz = (Class<T>) Class.forName(className);
			} else {
				clazz = (Class<T>) Class.forName(className, true, classLoader);
			}
			return clazz.getConstructor(new Class[] { Parcel.class });
		} catch (Exception e) {
			LogTv.e(TAG, "error creating parcelable for name ", className, e);
            return null;
		}
	}

	/**
	 * Reads the class name written by writeParcelableCreator and returns that class's public
	 * static CREATOR. A null name or any reflection failure gives null. The name string is
	 * consumed in every case.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> Creator<T> readParcelableCreator(final ClassLoader classLoader,
			final Parcel parcel) {
		final String className = parcel.readString();
		if (className == null) {
			return null;
		}
		Class<T> clazz;
		Creator<T> creator;
		try {
			if (classLoader == null) {
				clazz = (Class<T>) Class.forName(className);
			} else {
				clazz = (Class<T>) Class.forName(className, true, classLoader);
			}
			Field creatorField = clazz.getField("CREATOR");
			creator = (Creator<T>) creatorField.get(null);
		} catch (Exception e) {
			creator = null;
			LogTv.e(TAG, "error creating parcelable for name ", className, e);
		}
		return creator;
	}

	/**
	 * Reads parcelable item from parcel. Before the item a flag is read, which
	 * tells whether the item is null
	 *
	 * @param parcel
	 * @param constructor
	 * @return T
	 */
	public static <T extends Parcelable> T readParcelableItem(final Parcel parcel, final Creator<T> constructor) {
		// Any int other than FLAG_NULL means an item follows, so the describeContents value
		// written by writeParcelableItem is simply skipped.
		if (isNull(parcel))
			return null;
		return constructor.createFromParcel(parcel);
	}

	/**
	 * Reads parcelable typed list from parcel. Checks list object for empty and
	 * null values.
	 * @param parcel Parcel which contains list to be read
	 * @return List<T> list of items, empty list, or null if null was written
	 */
	public static <T extends Parcelable> ArrayList<T> readParcelableTypedList(final Parcel parcel) {
		// FLAG_NULL arrives in the size slot for a null list. A class name follows only when the
		// size is above zero.
		final int size = parcel.readInt();
		if (size == FLAG_NULL)
			return null;

		final 	ArrayList<T> result = new ArrayList<>(size);
		if (size == 0)
			return result;

		readParcelableTypedListInternal(parcel, result, size);
		return result;
	}

	/**
	 * Reads parcelable typed list from parcel. Checks list object for empty and
	 * null values.
	 *
	 * @param parcel
	 *            Parcel which contains list to be read
	 * @param outList
	 *            empty list which will be filled with items from parcel
	 */
	public static <T extends Parcelable> void readParcelableTypedList(final Parcel parcel, List<T> outList) {
		final int size = parcel.readInt();
		// The caller's list is left untouched for both null and empty input, so these two cases
		// cannot be told apart here.
		if (size == FLAG_NULL || size == 0)
			return;

		readParcelableTypedListInternal(parcel, outList, size);
	}

	private static <T extends Parcelable> void readParcelableTypedListInternal(final Parcel parcel,
			List<T> list, int size) {

		// One creator reads every item, because the writer stores a single class name for the
		// whole list.
		Creator<T> creator = readParcelableCreator(getClassLoader(), parcel);
		if (creator == null)
			return;

        for (int cnt = 0; cnt < size; cnt++) {
			T item = creator.createFromParcel(parcel);
			list.add(item);
		}
	}

	protected static SparseArray<String> readStringSparseArray(final Parcel parcel) {
		int size = parcel.readInt();
		if (size == FLAG_NULL) {
			return null;
		}
		SparseArray<String> mapValues = new SparseArray<>(size);
		for (int i = 0; i < size; i++) {
			mapValues.append(parcel.readInt(), (String) parcel.readValue(getClassLoader()));
		}
		return mapValues;
	}

	protected static void writeDate(Date date, Parcel dest) {
		if (date == null) {
            dest.writeLong(-1L);
		} else {
            dest.writeLong(date.getTime());
		}
	}

	protected static void writeLargeArray(List<? extends Parcelable> list, final Parcel parcel) {
		// The list is copied into a new array before being cached.
		Parcelable[] items = list != null ? list.toArray(new Parcelable[list.size()]) : null;
		writeLargeArray(items, parcel);
	}

	private static void writeNull(final Parcel parcel) {
		parcel.writeInt(FLAG_NULL);
	}

	/**
	 * Writes parcelable item info. Each parcelable reader can get concrete type
	 * of parcelable object.
	 *
	 * @param object
	 * 		Parcelable object which will be inserted into parcel
	 * @param parcel
	 * 		Target parcel
	 */
	public static void writeParcelableCreator(final Parcelable object, final Parcel parcel) {
		parcel.writeString(object.getClass().getName());
	}

	/**
	 * Writes parcelable item to parcel. Before the item its describeContents value
	 * is written, or a null flag if the item is null
	 *
	 * @param object
	 * @param parcel
	 */
	public static void writeParcelableItem(final Parcelable object, final int flags,
			final Parcel parcel) {
		// The presence flag is the item's describeContents value, e.g. 8 for Event.
		if (object != null) {
			parcel.writeInt(object.describeContents());
			object.writeToParcel(parcel, flags);
		} else {
			parcel.writeInt(FLAG_NULL);
		}
	}

	/**
	 * Writes parcelable typed list to parcel. The class name of the first item is written once
	 * before the items. For correct work, all parcelables in list have the same type
	 * @param list Target list to be written
	 * @param parcel Parcel to write insert values to
	 */
	public static <T extends Parcelable> void writeParcelableTypedList(List<T> list, int flags, Parcel parcel) {
		// List elements must not be null: they are written without a flag, so a null element
		// throws.
		if (list == null) {
			parcel.writeInt(FLAG_NULL);	//  checks for null value before writing
		} else if (list.isEmpty()) {
			parcel.writeInt(0);
		} else {
			final int size = list.size();
            parcel.writeInt(size);	//  before we write values we set list size
			T parcelable = list.get( 0);
			writeParcelableCreator(parcelable, parcel);	//  class of the first item is used for the whole list
			for (int i = 0; i < size; i++) {
				list.get(i).writeToParcel(parcel, flags);
			}
		}
	}

	/**
	 * Keys and values are interleaved. writeValue stores a type tag before each value.
	 */
	protected static void writeSparseArray(final SparseArray<?> object, final Parcel parcel) {
		if (object == null) {
			writeNull(parcel);
			return;
		}
		int size = object.size();
		parcel.writeInt(size);
		for (int i = 0; i < size; i++) {
			parcel.writeInt(object.keyAt(i));
			parcel.writeValue(object.valueAt(i));
		}
	}

	protected static void writeLargeArray(Parcelable[] list, final Parcel parcel) {
		// Only this key enters the parcel. A null array is not cached, but a key is still written.
		final int key = RAND.nextInt();
		if (list != null) {
			ITEMS.put(key, list);
		}
		parcel.writeInt(key);
	}

}
