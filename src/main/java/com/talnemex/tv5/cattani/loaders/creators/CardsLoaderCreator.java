/*
 * Builds a single-task loader for the user's cards.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Card;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;

public class CardsLoaderCreator extends SingleTaskLoaderCreator {
	/**
	 * Calls api_cards and reads a Card array using the field names "cards" and "items"; it takes
	 * no request arguments of its own.
	 */
	@Override
	protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
		return super.initTaskBuilder(context, args)
				.setUrlProvider(new ResourceUrlProvider(R.string.api_cards))
				.addPageArrayField("cards", "items", Card.class);
	}
}
