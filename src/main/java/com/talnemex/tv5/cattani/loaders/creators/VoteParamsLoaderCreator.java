/*
 * Loads vote parameters from the vote_params URL with caching. TvApplication's page cacher is both
 * set on the builder and wrapped in a ResultCacher handler, and MetadataLogger is added as a
 * handler. Bundles in the JSON go through BundleDeserializer, and "data" is read as VoteParams
 * beside "meta" and "error".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.libmediaplayercommon.base.player.utils.BundleDeserializer;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.VoteParams;
import com.talnemex.tv5.cattani.utils.MetadataLogger;
import com.talnemex.tv5.loaders.BaseTaskUtils;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.ResultCacher;

public class VoteParamsLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // Starts from BaseTaskUtils rather than super, so TaskUtils.initDefaultBuilder is not
        // applied to this request.
        return BaseTaskUtils.initDefaultBuilder(context)
                .setPageCacher(TvApplication.getInstance().getPageCacher())
                .addResultHandler(new ResultCacher(TvApplication.getInstance().getPageCacher()))
                .addResultHandler(new MetadataLogger())
                .addJsonTypeAdapter(Bundle.class, new BundleDeserializer())
                .ighoreInEtag("access_token")
                .addPageField("meta", Meta.class)
                .addPageStringField("error")
                .setUrlProvider(new ResourceUrlProvider(R.string.vote_params))
                .addPageField("data", VoteParams.class)
                .setRequestSigner(null);
    }
}
