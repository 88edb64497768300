/*
 * Root of the page types, with helpers that store one page in a Bundle under "item". Other helpers
 * read it back from a Bundle or from Intent extras as a requested subclass. Its own parcel form is
 * empty, so subclasses start reading and writing at the same position.
 */
package com.talnemex.tv5.data.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.talnemex.baselib.parcelables.BaseParcelable;

public abstract class BasePage extends BaseParcelable {
    public static final String KEY_ITEM = "item";

    @SuppressWarnings("unused")
    public BasePage() {

    }

    protected BasePage(Parcel in) {
        super();
    }

    public static final <T extends BasePage> T getItem(Bundle bun, Class<T> clazz) {
        T res = null;

        if ((bun == null) || (clazz == null)) {
            return res;
        }

        // A stored value of another type makes cast throw; the exception is swallowed and null is
        // returned, the same as for a missing entry or null arguments.
        try {
            res = clazz.cast(bun.getParcelable(KEY_ITEM));
        } catch (Exception ex) {
            // stored item is not of the requested type
        }

        return res;
    }

    public static final <T extends BasePage> T getItem(Intent intent, Class<T> clazz) {
        T res = null;

        if ((intent == null) || (clazz == null)) {
            return res;
        }

        try {
            res = clazz.cast(intent.getParcelableExtra(KEY_ITEM));
        } catch (Exception ex) {
            // stored item is not of the requested type
        }

        return res;
    }

    public static final <T extends BasePage> void saveItem(Bundle inOut, T item) {
        if (inOut == null) {
            return;
        }

        inOut.putParcelable(KEY_ITEM, item);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
