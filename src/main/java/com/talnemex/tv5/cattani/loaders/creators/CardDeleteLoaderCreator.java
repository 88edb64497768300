/*
 * Builds a single-task loader that deletes one card.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.StatusHandler;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class CardDeleteLoaderCreator extends SingleTaskLoaderCreator {

	/**
	 * The card_id argument is appended to the api_cards_delete URL, the reply goes through
	 * StatusHandler, and the request type is fixed to 1.
	 */
	@Override
	protected LoaderTask.Builder initTaskBuilder(Context context, Bundle extraArgs) {
		return super.initTaskBuilder(context, extraArgs)
				.setUrlProvider(new ResourceUrlProvider(R.string.api_cards_delete))
				.addUrlArgument(new StringExtractor("card_id"))
				.addResultHandler(new StatusHandler())
				.setRequestType(new ConstRequestTypeExtractor(1));
	}
}
