/*
 * Chooses the DRM name sent with a stream request.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;
import android.text.TextUtils;

public class StreamDrmTypeExtractor extends StringExtractor {

    /**
     * If drm value isn't passed in intent, verimatrix will be used by default
     */
    public static final String DEFAULT_DRM_PROTOCOL = "verimatrix";
    /**
     * Null unless set by the two-argument constructor.
     */
    private String mDefaultDrm;

    public StreamDrmTypeExtractor(String key) {
        super(key, DEFAULT_DRM_PROTOCOL);
    }

    /**
     * A non-empty defaultDrm given here is returned by extract regardless of the bundle. The
     * bundle value, or "verimatrix" for a missing key, applies only when defaultDrm is null or
     * empty.
     */
    public StreamDrmTypeExtractor(final String key, final String defaultDrm) {
        this(key);
        mDefaultDrm = defaultDrm;
    }

    @Override
    public String extract(Bundle data) {
        if (!TextUtils.isEmpty(mDefaultDrm)) {
            return mDefaultDrm;
        }
        return super.extract(data);
    }
}
