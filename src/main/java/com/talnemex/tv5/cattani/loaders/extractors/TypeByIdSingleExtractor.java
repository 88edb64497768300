/*
 * A singular-name variant that reads the type code as a bundle int, so a missing key gives 0
 * rather than the parent's -1.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;

public class TypeByIdSingleExtractor extends ItemTypeSingleExtractor {

    public TypeByIdSingleExtractor(final String itemKey) {
        super(itemKey);
    }

    @Override
    protected int getType(final Bundle bundle) {
        return bundle.getInt(mItemKey);
    }
}
