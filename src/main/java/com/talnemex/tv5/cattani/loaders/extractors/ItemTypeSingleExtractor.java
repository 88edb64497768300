package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;

import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;

/**
 * Singular counterpart of ItemTypeExtractor with fewer codes, so 114 and 123 give null here.
 */
public class ItemTypeSingleExtractor implements ParamExtractor {

    protected final String mItemKey;

    public ItemTypeSingleExtractor(final String itemKey) {
        mItemKey = itemKey;
    }

    @Override
    public String extract(final Bundle bundle) {
        final int content = getType(bundle);
        switch (content) {
            case 101:
                return "channel";
            case 102:
                return "movie";
            case 103:
                return "series";
            case 105:
                return "episode";
            case 106:
                return "collection";
            default:
                return null;
        }
    }

    protected int getType(final Bundle bundle) {
        // The parcelable is read as IContent. A missing item gives -1, which maps to null.
        final IContent item = bundle.getParcelable(mItemKey);
        return item != null ? item.describeContents() : -1;
    }
}
