/*
 * Builds the loader task for recommended channels. It queries the recommendations endpoint with
 * the type fixed to "channel" and a caller-given limit, and reads the "recommendations" array as
 * IContent.
 */
package com.talnemex.tv5.cattani.loaders.creators

import android.content.Context
import android.os.Bundle
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.data.ContentDeserializer
import com.talnemex.tv5.cattani.data.IContent
import com.talnemex.tv5.loaders.LoaderTask
import com.talnemex.tv5.loaders.ResourceUrlProvider
import com.talnemex.tv5.loaders.extractors.ConstExtractor
import com.talnemex.tv5.loaders.extractors.IntExtractor

class RecommendationsChannelsLoaderCreator : SingleTaskLoaderCreator() {

    override fun initTaskBuilder(context: Context, args: Bundle): LoaderTask.Builder {
        // The ContentDeserializer adapter is registered for IContent so that items of that
        // declared type can be built from the JSON.
        return super.initTaskBuilder(context, args)
            .setUrlProvider(ResourceUrlProvider(R.string.api_recommended))
            .addGetParameter("type", ConstExtractor("channel"))
            .addGetParameter("limit", IntExtractor("limit"))
            .addJsonTypeAdapter(IContent::class.java, ContentDeserializer())
            .addPageArrayField("recommendations", "items", IContent::class.java)
    }

}
