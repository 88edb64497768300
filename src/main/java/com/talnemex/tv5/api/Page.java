/*
 * Bundle-backed result page whose getters give fallbacks for missing keys: getItem returns the
 * given default, and getItems returns an empty list, so callers need no null checks.
 */
package com.talnemex.tv5.api;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class Page extends BundleWrapper {

    public Page() {
        super(new Bundle());
    }

    public Page(Bundle bundle) {
        super(bundle);
    }

    public <T extends Parcelable> T getItem(String key, T defaultValue) {
        final T item = getBundle().getParcelable(key);
        return item == null ? defaultValue : item;
    }

    public <T extends Parcelable> ArrayList<T> getItems(String key) {
        final ArrayList<T> items = getBundle().getParcelableArrayList(key);
        return items == null ? new ArrayList<>(0) : items;
    }
}
