/*
 * Resolves the base URL for a resource request from the host that the server config lists under
 * the given tag. It falls back to the base class's URL when no config is held or the tag has no
 * host.
 */
package com.talnemex.tv5.cattani.loaders.providers;

import android.content.Context;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.loaders.ResourceUrlProvider;

public class ConfigUrlProvider extends ResourceUrlProvider {

    private final String mHostTag;

    public ConfigUrlProvider(final String hostTag, final int requestResourceId) {
        super(requestResourceId);

        mHostTag = hostTag;
    }

    @Override
    protected String getBaseUrlString(Context context) {
        // Both a null config and a missing host for the tag leave host null, which selects the
        // parent's default.
        String host = null;
        Config config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            host = config.getHost(mHostTag);
        }
        if (host == null) {
            host = super.getBaseUrlString(context);
        }
        return host;
    }
}
