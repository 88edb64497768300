/*
 * Builds one request for a page of genres, with offset and limit read as ints from args, and maps
 * the genres array to SimpleGenre items. It extends SingleTaskLoaderCreator and not
 * ListLoaderCreator, so the caller gives the offset of each page.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.SimpleGenre;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.IntExtractor;

public class GenresLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_genres))
                .addGetParameter("offset", new IntExtractor("offset"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addPageArrayField("genres", "items", SimpleGenre.class);
    }
}
