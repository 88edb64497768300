/*
 * Lists the rents for an item, building the URL from the item's type and id and storing the
 * response's items as Rent objects under "rents".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class RentsLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_rents));
        // TypeByIdExtractor fills the type part and StringExtractor the id, in the order the URL
        // takes them; the rating loaders build their URLs the same way.
        builder.addUrlArgument(new TypeByIdExtractor("type"));
        builder.addUrlArgument(new StringExtractor("id"));
        builder.addPageArrayField("rents", "items", Rent.class);
        return builder;
    }
}
