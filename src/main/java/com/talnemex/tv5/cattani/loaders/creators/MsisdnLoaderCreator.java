/*
 * Requests the msisdn URL from the app config and reads the msisdn, region and error strings from
 * the reply.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.UrlProvider;

public class MsisdnLoaderCreator extends SingleTaskLoaderCreator {

    private static final String DEF_PNONE_NUMBER = "";

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // Starts from a new builder and not from super.initTaskBuilder, so nothing the superclass
        // would set is applied. msisdn and region fall back to empty strings, and error is given
        // no default.
        return new LoaderTask.Builder()
                .setUrlProvider(new MsisdnUrlProvider())
                .addPageStringField("msisdn", "item", DEF_PNONE_NUMBER)
                .addPageStringField("region", "")
                .addPageStringField("error");
    }

    private static final class MsisdnUrlProvider extends UrlProvider {
        @Override
        public String getUrl(Context context, Bundle args) {
            // The URL is looked up on each call and is null when no config is loaded.
            Config config = ConfigManager.getInstance().getConfig();
            return config != null ? config.getMsisdnUrl() : null;
        }
    }

}
