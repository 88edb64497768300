/*
 * Builds the single loader task that fetches one episode's rents and reads the response's "rents"
 * array as Rent items stored under "items".
 */
package com.talnemex.tv5.cattani.loaders.creators

import android.content.Context
import android.os.Bundle
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.data.Episode
import com.talnemex.tv5.cattani.data.Rent
import com.talnemex.tv5.loaders.LoaderTask
import com.talnemex.tv5.loaders.ResourceUrlProvider
import com.talnemex.tv5.loaders.extractors.ConstExtractor

class EpisodeRentsLoaderCreator : SingleTaskLoaderCreator() {

    override fun initTaskBuilder(context: Context, args: Bundle): LoaderTask.Builder {
        // Falls back to an empty episode when no item was passed
        val episode = args.getParcelable<Episode>("item") ?: Episode.EMPTY

        // The ids are read here, once, while the builder is set up. They go in as constant
        // extractors and are not looked up in the Bundle later.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(ResourceUrlProvider(R.string.api_episode_rents))
                .addUrlArgument(ConstExtractor(episode.seriesId))
                .addUrlArgument(ConstExtractor(episode.seasonId))
                .addUrlArgument(ConstExtractor(episode.id))
                .addPageArrayField("rents", "items", Rent::class.java)
    }
}
