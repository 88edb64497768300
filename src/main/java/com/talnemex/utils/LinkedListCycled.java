/*
 * Keeps items in a growable array treated as a ring whose logical start is mCurrentItem, so the
 * first item can be rotated to the end, or the last to the front, without moving elements. Appends
 * write at physical index mItemsCount. For that reason ensureCapacity first copies the array into
 * logical order starting at zero whenever the start has moved.
 */
package com.talnemex.utils;

import java.util.Arrays;

public class LinkedListCycled<T> {
    private T[] mItems = (T[]) new Object[8];
    private int mCurrentItem = 0;
    private int mItemsCount = 0;

    private void ensureCapacity(int minCapacity) {
        T[] array = mItems;
        int limit = array.length;
        if (mCurrentItem != 0) {
            if ((limit << 1) < minCapacity) {
                normalize(limit);
            } else {
                normalize(limit + (limit >> 1));
            }
        } else if (minCapacity >= limit) {
            // Grows by half when the start has not moved: 8 slots become 12.
            mItems = Arrays.copyOf(array, limit + (limit >> 1));
        }
    }

    private int ensureItemIndex(int itemIndex) {
        int lastIndex = mItemsCount;
        // Wraps indexes: one past the end becomes 0 and -1 becomes the last item.
        if (itemIndex >= lastIndex)
            return 0;
        if (lastIndex == 0)
            return 0;
        if (itemIndex < 0)
            return lastIndex - 1;
        return itemIndex;
    }

    public void add(T item) {
        int size = mItemsCount;
        ensureCapacity(size);
        mItems[size] = item;
        mItemsCount = size + 1;
    }

    public T get(int index) {
        // Indexes the backing array directly, without the start offset.
        return mItems[index];
    }

    public T getFirst() {
        if (mItemsCount == 0)
            return null;
        return mItems[mCurrentItem];
    }

    public T getLast() {
        if (mItemsCount == 0)
            return null;
        return mItems[ensureItemIndex(mCurrentItem - 1)];
    }

    public int getSize() {
        return mItemsCount;
    }

    public boolean isEmpty() {
        return mItemsCount <= 0;
    }

    public T moveFirstToEnd() {
        int i = mCurrentItem;
        // With [a,b,c] at start 0 this returns a; getFirst then gives b and getLast gives a.
        mCurrentItem = ensureItemIndex(i + 1);
        return mItems[i];
    }

    public T moveLastToStart() {
        int i = ensureItemIndex(mCurrentItem - 1);
        mCurrentItem = i;
        return mItems[i];
    }

    public void normalize() {
        if (mCurrentItem != 0)
            normalize(mItemsCount);
    }

    @SuppressWarnings("unchecked")
    private void normalize(int newCapacity) {
        if (newCapacity < mItemsCount) {
            newCapacity = mItemsCount;
        }
        T[] newArray = (T[]) new Object[newCapacity];
        int remainItems = mItemsCount - mCurrentItem;
        // Copies from the start to the end, then the wrapped head: [a,b,c] with start 1 becomes
        // [b,c,a].
        System.arraycopy(mItems, mCurrentItem, newArray, 0, remainItems);
        System.arraycopy(mItems, 0, newArray, remainItems, mCurrentItem);
        mCurrentItem = 0;
        mItems = newArray;
    }
}
