/*
 * Builds the paged request for the user's favorites of one kind. The "type" arg goes into the URL
 * and the favorites array is mapped to IContent items.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class FavouritesByTypeLoaderCreator extends ListLoaderCreator {

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_favorites_by_type))
                .addUrlArgument(new StringExtractor("type"))
                .addPageArrayField("favorites", "items", IContent.class);
    }

}
