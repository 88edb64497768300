/*
 * Builds the paged request for the events now on air on a set of channels. The "ids" array arg is
 * joined into one channels parameter, and the URL comes from the epg entry of the config. The
 * request is sent with no signer and goes through the shared casts preload cache.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.providers.ConfigUrlProvider;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.loaders.CastsPreloadCache;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.extractors.ArrayToStringExtractor;

public class CurrentCastsLoaderCreator extends ListLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return super.initTaskBuilder(context)
                .setRequestSigner(null)
                .setPreloadCache(CastsPreloadCache.getInstance())
                .setUrlProvider(new ConfigUrlProvider("epg", R.string.api_epg_current_events))
                .addGetParameter("channels", new ArrayToStringExtractor("ids"))
                .addPageArrayField("events", "items", Event.class);
    }
}
