package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;
import android.os.Parcelable;

import com.talnemex.tv5.loaders.extractors.ParamExtractor;

/**
 * Maps an item's type code to a plural name. Unlisted codes give null, including -1 for a missing
 * item.
 */
public class ItemTypeExtractor implements ParamExtractor {

    protected final String mItemKey;

    public ItemTypeExtractor(final String itemKey) {
        mItemKey = itemKey;
    }

    @Override
    public String extract(final Bundle bundle) {
        final int content = getType(bundle);
        switch (content) {
            case 101:
                return "channels";
            case 102:
                return "movies";
            case 103:
                return "series";
            case 105:
                return "episodes";
            case 106:
                return "collections";
            case 114:
                return "events";
            case 123:
                return "extra_videos";
            default:
                return null;
        }
    }

    /**
     * Subclasses override this to take the code from elsewhere. Here the item's describeContents()
     * value serves as the code.
     */
    protected int getType(final Bundle bundle) {
        final Parcelable item = bundle.getParcelable(mItemKey);
        return item != null ? item.describeContents() : -1;
    }
}
