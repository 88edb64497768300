/*
 * Builds a list loader for channels from api_channels, filtered by collection and genre.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

/**
 * Loads channels, filtered by collection and genre
 */
public class ChannelsLoaderCreator extends ListLoaderCreator {
	/**
	 * Public so that other code can use this query key for the genre filter.
	 */
	public static final String GENRES_FILTER = "filter[genre]";

	/**
	 * The "id" argument becomes the collection parameter and "genre" becomes filter[genre];
	 * replies are read as Channel items.
	 */
	@Override
	protected LoaderTask.Builder initTaskBuilder(Context context) {
		return super.initTaskBuilder(context)
				.setUrlProvider(new ResourceUrlProvider(R.string.api_channels))
				.addGetParameter("collection", new StringExtractor("id"))
				.addGetParameter(GENRES_FILTER, new StringExtractor("genre"))
				.addPageArrayField("channels", "items", Channel.class);
	}
}
