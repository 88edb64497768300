/*
 * Returns the system id held by the ContentAuthority singleton and ignores the bundle passed in.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import com.talnemex.libmediaplayercommon.ContentAuthority;

public class VCASIdExtractor implements ParamExtractor {
    public static final String VCAS = "vcas";

    @Override
    public String extract(Bundle data) {
        return ContentAuthority.getInstance().getSystemId();
    }
}
