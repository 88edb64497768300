/*
 * Maps the type code of a bundled item to a plural name such as "movies" or "extra_videos",
 * returning null for any unlisted code. The code comes from getType, which subclasses override to
 * read it another way.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;
import android.os.Parcelable;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;

public class ItemTypeExtractor implements ParamExtractor {

    protected final String mItemKey;

    public ItemTypeExtractor(final String itemKey) {
        mItemKey = itemKey;
    }

    @Override
    public String extract(final Bundle bundle) {
        // getType gives -1 when no item is present, which falls to the default branch and yields
        // null.
        final int content = getType(bundle);
        switch (content) {
            case IBase.TYPE_CHANNEL:
                return "channels";
            case IBase.TYPE_MOVIE:
                return "movies";
            case IBase.TYPE_SERIES:
                return "series";
            case IBase.TYPE_EPISODE:
                return "episodes";
            case IBase.TYPE_COLLECTION:
                return "collections";
            case IBase.TYPE_EVENT:
                return "events";
            case IBase.TYPE_EXTRA_VIDEO:
                return "extra_videos";
            default:
                return null;
        }
    }

    /**
     * The switch in extract treats the item's describeContents() value as an IBase type code.
     */
    protected int getType(final Bundle bundle) {
        final Parcelable item = bundle.getParcelable(mItemKey);
        return item != null ? item.describeContents() : -1;
    }
}
