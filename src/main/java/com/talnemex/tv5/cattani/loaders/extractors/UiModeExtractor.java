/*
 * Reports "simple" when the bundle's easy_mode flag is true and "default" otherwise, including
 * when the bundle is null.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;

import com.talnemex.tv5.loaders.extractors.ParamExtractor;

public final class UiModeExtractor implements ParamExtractor {

    @Override
    public String extract(final Bundle bundle) {
        return bundle != null && bundle.getBoolean("easy_mode") ? "simple" : "default";
    }
}
