/*
 * Groups values into one bucket per integer priority between a minimum and maximum, moving
 * out-of-range priorities to the nearest end bucket, and returns all values at or above, or below,
 * a given priority. Each bucket is a singly linked chain ending at one sentinel entry shared by
 * every bucket. A count per bucket is kept beside the chain so the query methods can size their
 * result lists before walking the chains.
 */
package com.talnemex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HashPriority<Value> {
    private final int mMinPriority;
    private final Entry<Value>[] mValues;
    private final int[] mSizes;
    private final Entry<Value> mTrailingEntry;
    private final int mHashSize;
    private final List<Value> mEmpty = Collections.emptyList();

    public HashPriority(int minPriority, int maxPriority) {
        mMinPriority = minPriority;
        // Example: priorities 0 to 10 give 11 buckets, so put(15, v) lands in bucket 10 and
        // put(-3, v) in bucket 0.
        mHashSize = maxPriority - minPriority + 1;
        mValues = new Entry[mHashSize];
        mSizes = new int[mHashSize];
        // Shared end-of-chain marker: empty buckets point straight at it, and the loops compare
        // against it instead of null.
        mTrailingEntry = new Entry<>(null, null);
        for (int i = 0; i < mHashSize; i++) {
            mValues[i] = mTrailingEntry;
        }
    }

    private int indexFor(int priority) {
        int index = priority - mMinPriority;
        if (index < 0)
            return 0;
        else if (index >= mHashSize)
            return mHashSize - 1;
        else
            return index;
    }

    public List<Value> getHigherAndEqual(int priority) {
        int index = indexFor(priority);
        int count = 0;
        for (int i = index; i < mHashSize; i++) {
            count += mSizes[i];
        }
        // Returns the shared immutable empty list, so callers cannot add to the result in this
        // case.
        if (count == 0)
            return mEmpty;

        List<Value> list = new ArrayList<>(count);

        while (index < mHashSize) {
            Entry<Value> entry = mValues[index];
            while (entry != mTrailingEntry) {
                list.add(entry.mValue);
                entry = entry.mNext;
            }
            index++;
        }
        return list;
    }

    public List<Value> getLower(int priority) {
        // A priority at or below the minimum maps to index 0, so no bucket is summed and the empty
        // list comes back.
        int index = indexFor(priority);
        int count = 0;
        for (int i = 0; i < index; i++) {
            count += mSizes[i];
        }
        if (count == 0)
            return mEmpty;

        List<Value> list = new ArrayList<>(count);

        int i = 0;
        while (i < index) {
            Entry<Value> entry = mValues[i];
            while (entry != mTrailingEntry) {
                list.add(entry.mValue);
                entry = entry.mNext;
            }
            i++;
        }
        return list;
    }

    public int getSize() {
        int count = 0;
        for (int i = 0; i < mHashSize; i++) {
            count += mSizes[i];
        }
        return count;
    }

    public void put(int priority, Value value) {
        int index = indexFor(priority);
        Entry<Value> firstValue = mValues[index];
        // Prepends, so each bucket yields its newest values first; putting the same value twice
        // keeps two entries.
        firstValue = new Entry<>(value, firstValue);
        mSizes[index]++;
        mValues[index] = firstValue;
    }

    /**
     * Matches by reference, not equals, and only in the bucket the given priority maps to; every
     * matching entry there is unlinked and the count drops by that number.
     */
    public void remove(int priority, Value value) {
        if (value == null)
            return;
        int index = indexFor(priority);
        Entry<Value> entry = mValues[index], prev = null;
        int removed = 0;
        while (entry != mTrailingEntry) {
            Value entryValue = entry.mValue;
            Entry<Value> next = entry.mNext;
            if (entryValue == value) {
                removed++;
                if (prev != null)
                    prev.mNext = entry.mNext;
                else
                    mValues[index] = entry.mNext;
                // Drops the unlinked entry's hold on the removed value.
                entry.mValue = null;
                entry = entry.mNext;
            } else {
                prev = entry;
                entry = next;
            }
        }
        if (removed > 0)
            mSizes[index] -= removed;
    }

    private final static class Entry<Value> {
        private Entry<Value> mNext;
        private Value mValue;

        public Entry(Value value) {
            mValue = value;
        }

        public Entry(Value value, Entry<Value> next) {
            mValue = value;
            mNext = next;
        }
    }
}
