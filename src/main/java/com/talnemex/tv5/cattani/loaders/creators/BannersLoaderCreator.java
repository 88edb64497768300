/*
 * Builds a list loader for banners from the api_banners endpoint.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Banner;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class BannersLoaderCreator extends ListLoaderCreator {

    /**
     * Passes the "target" argument as a query parameter, and reads a Banner array using the field
     * names "banners" and "items".
     */
    @Override
    protected LoaderTask.Builder initTaskBuilder(final Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_banners))
                .addGetParameter("target", new StringExtractor("target"))
                .addPageArrayField("banners", "items", Banner.class);
    }
}
