/*
 * Reads a Parcelable stored under a key and leaves it to subclasses to turn that item into a
 * string.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;
import android.os.Parcelable;

public abstract class ParcelableFieldExtractor<T extends Parcelable> implements ParamExtractor {

    private final String mItemKey;

    protected ParcelableFieldExtractor(String itemKey) {
        mItemKey = itemKey;
    }

    @Override
    public final String extract(Bundle data) {
        final T item = data.getParcelable(mItemKey);
        // A missing item returns null without calling the subclass, so this path never passes null
        // to extract(T).
        return item != null ? extract(item) : null;
    }

    public abstract String extract(T item);
}
