/*
 * Groups Parcelable items by the int each one returns from describeContents(), keeping one list
 * per distinct value in a SparseArray built once by the public constructor or by reading a Parcel.
 * The getters look groups up by that value, either given directly or taken from a freshly created
 * instance of a class, and always return new lists, so callers never hold the stored ones.
 * writeToParcel and the private Parcel constructor must agree on one layout: the group count, then
 * for each group its key followed by its list.
 */
package com.talnemex.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParcContentFormer<T extends Parcelable> extends BaseParcelable {

    private final SparseArray<ArrayList<T>> mItems;

    /**
     * Null items are skipped, and each group keeps the input order. For example, items a, b and c
     * returning 2, 0 and 2 give key 0 -> [b] and key 2 -> [a, c]. A new group starts with room for
     * 8 entries.
     */
    private static final <T extends Parcelable> void formatArray(SparseArray<ArrayList<T>> out, List<T> items) {
        for (T item : items) {
            if (item != null) {
                int index = item.describeContents();
                ArrayList<T>  array = out.get(index, null);
                if (null == array) {
                    array = new ArrayList<T>(8);
                    out.append(index, array);
                }
                array.add(item);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (null == obj) {
            return false;
        } else if (ParcContentFormer.class != obj.getClass()) {
            return false;
        }

        final ParcContentFormer<T> other = (ParcContentFormer<T>) obj;

        if (null == mItems) {
            if (null != other.mItems) {
                return false;
            }
        } else if (!BaseParcelable.equalsSparseArray(mItems, other.mItems)) {
            return false;
        }

        return true;
    }

    /**
     * A key with no group yields an empty list, never null. Changing the returned list leaves the
     * stored group untouched.
     */
    public ArrayList<T> getItems(int contentValue) {
        List<T> output = mItems.get(contentValue);
        if (null == output) {
            return new ArrayList<T>(0);
        }
        return new ArrayList<T>(output);
    }

    /**
     * The instance is created only to read its describeContents() key, so clazz needs a public
     * no-argument constructor. If creation fails, the error is logged and an empty list is
     * returned. Every item in that key's group is added, in stored order.
     */
    public <TT extends T> ArrayList<TT> getItems(Class<TT> clazz) {
        final ArrayList<TT> output = new ArrayList<TT>();
        final T item;
        try {
            item = clazz.newInstance();
        } catch (Exception e) {
            LogTv.e(this, e);
            return output;
        }
        final List<T> array = mItems.get(item.describeContents());

        if (null == array) {
            return new ArrayList<TT>(0);
        }

        final int size = array.size();
        for (int i = 0; i < size; i ++) {
            output.add((TT) array.get(i));
        }
        return output;
    }

    /**
     * Groups are concatenated in argument order, so a repeated value repeats its group. No
     * arguments give an empty list.
     */
    public ArrayList<T> getItems(int... contentValues) {
        final ArrayList<T> output = new ArrayList<T>();
        for (int value : contentValues) {
            output.addAll(getItems(value));
        }
        return output;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Keys and lists are folded in the SparseArray's ascending key order, so two instances
        // holding the same groups produce the same hash.
        if (mItems != null) {
            final int size = mItems.size();
            for (int i = 0; i < size; i ++) {
                final ArrayList<T> value = mItems.valueAt(i);
                result = prime * result + mItems.keyAt(i);
                result = prime * result + ((value == null) ? 0 : value.hashCode());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ParcContentFormer [mItems=" + mItems + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: group count, then for each group an int key and its list via writeList. The
        // Parcel constructor reads exactly this sequence.
        final int length = mItems.size();
        dest.writeInt(length);
        for (int i = 0; i < length; i ++) {
            dest.writeInt(mItems.keyAt(i));
            dest.writeList(mItems.valueAt(i));
        }
    }

    public ParcContentFormer(List<T> items) {
        if (items == null) {
            items = Collections.emptyList();
        }
        mItems = new SparseArray<ArrayList<T>>(items.size());
        formatArray(mItems, items);
    }

    private ParcContentFormer(Parcel in) {
        final int size = in.readInt();
        mItems = new SparseArray<ArrayList<T>>(size);
        // The loader from getClassLoader() is what readArrayList uses to rebuild the stored items,
        // so their classes must be reachable through it.
        final ClassLoader loader = getClassLoader();
        for (int i = 0; i < size; i ++) {
            // Keys arrive in the ascending order they were written, which keeps append in its fast
            // path.
            mItems.append(in.readInt(), (ArrayList<T>) in.readArrayList(loader));
        }
    }

    public static final Creator<ParcContentFormer> CREATOR = new Creator<ParcContentFormer>() {
        
        @Override
        public ParcContentFormer createFromParcel(Parcel source) {
            return new ParcContentFormer(source);
        }
        
        @Override
        public ParcContentFormer[] newArray(int size) {
            return new ParcContentFormer[size];
        }
    };
}
