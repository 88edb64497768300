/*
 * Builds the loader task for a page of extra videos. It fills the URL from the type and id
 * arguments, pages with offset and limit query parameters, and reads ExtraVideoData items.
 */
package com.talnemex.tv5.cattani.loaders.creators

import android.content.Context
import android.os.Bundle
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.data.ExtraVideoData
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdExtractor
import com.talnemex.tv5.loaders.LoaderTask
import com.talnemex.tv5.loaders.ResourceUrlProvider
import com.talnemex.tv5.loaders.extractors.IntExtractor
import com.talnemex.tv5.loaders.extractors.StringExtractor

class ExtraVideosLoaderCreator : SingleTaskLoaderCreator() {

    override fun initTaskBuilder(context: Context, args: Bundle): LoaderTask.Builder {
        // Each extractor names an argument key, so callers must supply type, id, offset and limit
        // under those keys.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(ResourceUrlProvider(R.string.api_extra_videos))
                .addUrlArgument(TypeByIdExtractor("type"))
                .addUrlArgument(StringExtractor("id"))
                .addGetParameter("offset", IntExtractor("offset"))
                .addGetParameter("limit", IntExtractor("limit"))
                .addPageArrayField("extra_videos", "items", ExtraVideoData::class.java)
    }
}
