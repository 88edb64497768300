/*
 * Gives the same kind of mapping as the plural extractor but with singular names, and covers only
 * channels, movies, series, episodes and collections. Events, extra videos and unlisted codes give
 * null. Subclasses may override getType.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;

public class ItemTypeSingleExtractor implements ParamExtractor {

    protected final String mItemKey;

    public ItemTypeSingleExtractor(final String itemKey) {
        mItemKey = itemKey;
    }

    @Override
    public String extract(final Bundle bundle) {
        final int content = getType(bundle);
        switch (content) {
            case IBase.TYPE_CHANNEL:
                return "channel";
            case IBase.TYPE_MOVIE:
                return "movie";
            case IBase.TYPE_SERIES:
                return "series";
            case IBase.TYPE_EPISODE:
                return "episode";
            case IBase.TYPE_COLLECTION:
                return "collection";
            default:
                return null;
        }
    }

    protected int getType(final Bundle bundle) {
        // The parcelable is read as IContent, and its describeContents() supplies the code. A
        // missing item gives -1, which maps to null.
        final IContent item = bundle.getParcelable(mItemKey);
        return item != null ? item.describeContents() : -1;
    }
}
