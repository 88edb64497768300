/*
 * Returns Util.getVersionName for the TvApplication instance; the value comes from the
 * application, not from the bundle.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.Util;

public class AppVersionExtractor implements ParamExtractor {
    @Override
    public String extract(Bundle data) {
        return Util.getVersionName(TvApplication.getInstance());
    }
}
