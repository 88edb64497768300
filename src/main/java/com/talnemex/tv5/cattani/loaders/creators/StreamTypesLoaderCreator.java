/*
 * Fetches the stream types for one item. "type" (through TypeByIdExtractor) and "id" fill the
 * stream-types URL, and the response is read as an array of StreamType under the names
 * "stream_types" and "item".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.StreamType;
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class StreamTypesLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_stream_types))
                .addUrlArgument(new TypeByIdExtractor("type"))
                .addUrlArgument(new StringExtractor("id"))
                .addPageArrayField("stream_types", "item", StreamType.class);
    }
}
