/*
 * Requests a stream for casting. The "type" arg (through TypeByIdExtractor) and the "id" arg fill
 * the stream URL, the player parameter is fixed to "chromecast", and a single Stream is read from
 * the response. It shares the stream endpoint with StreamLoaderCreator but sends none of its
 * codec, screen or region parameters.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Stream;
import com.talnemex.tv5.cattani.loaders.extractors.TypeByIdExtractor;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.BoolExtractor;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class StreamChromecastLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_stream))
                .addUrlArgument(new TypeByIdExtractor("type"))
                .addUrlArgument(new StringExtractor("id"))
                .addGetParameter("player", new ConstExtractor("chromecast"))
                .addGetParameter("no_recent", new BoolExtractor("no_recent", false))
                .addPageField("stream", "item", Stream.class);
    }
}
