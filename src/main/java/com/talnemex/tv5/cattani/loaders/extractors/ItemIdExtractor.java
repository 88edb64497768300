/*
 * Returns the id of the item stored as a parcelable under the configured key, or an empty string
 * rather than null when the bundle holds no item there.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;

public final class ItemIdExtractor implements ParamExtractor {

    private final String mItemKey;

    public ItemIdExtractor(final String paramKey) {
        mItemKey = paramKey;
    }

    @Override
    public String extract(final Bundle bundle) {
        final IBase item = bundle.getParcelable(mItemKey);
        return item == null ? "" : item.getId();
    }

}
