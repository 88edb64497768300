/*
 * Parcelable back stack of page bundles. Each page id appears at most once, and every id in the
 * list has its bundle stored under that id in the cache Bundle. Adding a page id already present
 * drops every page above it, so the stack returns to that page with its new bundle. Subclasses
 * supply how a page id is read from a bundle, and size always equals the id list's length.
 */
package com.talnemex.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;

/**
 * Stores pages data (as bundles for saving state). Ensures that there are no objects with equal page id in the stack.
 */
public abstract class PageBackStack extends BaseParcelable {

    private final Bundle cache;
    private final ArrayList<String> pageIds;
    private int size;

    private static final int DEFAULT_SIZE = 16;

    public PageBackStack() {
        cache = new Bundle(DEFAULT_SIZE);
        pageIds = new ArrayList<>(DEFAULT_SIZE);
        size = 0;
    }

    protected abstract String getPageId(Bundle bundle);

    /**
     * Removes from the top down, deleting each id's bundle; an index outside 0..size-1 does
     * nothing.
     */
    private void removeFrom(int index) {
        if (index < 0 || index >= size) {
            return;
        }
        for (int i = size - 1; i >= index; --i) {
            cache.remove(pageIds.remove(i));
        }
        size = index;
    }

    public void add(Bundle bundle) {
        String id = getPageId(bundle);
        // Stored before the duplicate search, so a repeated page's bundle is replaced by the new
        // one.
        cache.putBundle(id, bundle);
        for (int i = 0; i < size; ++i) {
            if (TextUtils.equals(id, pageIds.get(i))) {
                // For example, with stack A, B, C, adding B removes C and leaves B on top with the
                // new bundle.
                removeFrom(i + 1);
                pageIds.set(i, id);
                return;
            }
        }
        pageIds.add(id);
        ++size;
    }

    public Bundle getLastPage() {
        return (size == 0) ? null : cache.getBundle(pageIds.get(size - 1));
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        return (size <= 0);
    }

    /**
     * The first page is never popped: with one or no pages this returns null and leaves the stack
     * unchanged.
     */
    public Bundle navigateBack() {
        if (size <= 1) {
            return null;
        }
        --size;
        String id = pageIds.remove(size);
        cache.remove(id);
        // Returns the page now on top, which is also what getLastPage returns next.
        return cache.getBundle(pageIds.get(size - 1));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(cache);
        dest.writeStringList(pageIds);
    }

    /**
     * Reads in the order writeToParcel wrote: bundle first, then id list; size is rebuilt from the
     * list length.
     */
    protected PageBackStack(Parcel in) {
        cache = in.readBundle(BaseParcelable.getClassLoader());
        pageIds = in.createStringArrayList();
        size = pageIds.size();
    }
}
