/*
 * Returns DeviceIdUtils.getDeviceId for the TvApplication instance; the value comes from the
 * application, not the bundle.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.DeviceIdUtils;

public class DeviceIdExtractor implements ParamExtractor {
    @Override
    public String extract(Bundle data) {
        return DeviceIdUtils.getDeviceId(TvApplication.getInstance());
    }
}
