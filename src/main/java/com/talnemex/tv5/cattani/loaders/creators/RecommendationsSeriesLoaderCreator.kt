/*
 * Builds the loader task for series content. It requests the series endpoint with a caller-given
 * limit and reads its "series" array as IContent items.
 */
package com.talnemex.tv5.cattani.loaders.creators

import android.content.Context
import android.os.Bundle
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.data.ContentDeserializer
import com.talnemex.tv5.cattani.data.IContent
import com.talnemex.tv5.loaders.LoaderTask
import com.talnemex.tv5.loaders.ResourceUrlProvider
import com.talnemex.tv5.loaders.extractors.IntExtractor

class RecommendationsSeriesLoaderCreator : SingleTaskLoaderCreator() {

    override fun initTaskBuilder(context: Context, args: Bundle): LoaderTask.Builder {
        // Unlike the movie and channel loaders, this one sends no type parameter; the endpoint
        // resource alone selects the content.
        return super.initTaskBuilder(context, args)
            .setUrlProvider(ResourceUrlProvider(R.string.api_series))
            .addGetParameter("limit", IntExtractor("limit"))
            .addJsonTypeAdapter(IContent::class.java, ContentDeserializer())
            .addPageArrayField("series", "items", IContent::class.java)
    }

}
