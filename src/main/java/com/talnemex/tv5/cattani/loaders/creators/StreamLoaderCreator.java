/*
 * Builds the request for a playable stream from the args bundle. Type (through TypeByIdExtractor)
 * and id fill the stream URL, and the query carries protocol, codecs, content encoding, screen
 * size, region, a VCAS id and start and end dates. A single Stream is then read from the response
 * into the "stream" field.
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
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StreamTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.extractors.VCASIdExtractor;

public class StreamLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_stream))
                .addUrlArgument(new TypeByIdExtractor("type"))
                .addUrlArgument(new StringExtractor("id"))
                .addGetParameter("protocol", new StreamTypeExtractor("protocol"))
                .addGetParameter("no_recent", new BoolExtractor("no_recent", false))
                .addGetParameter("video_codec", new StringExtractor("video_codec", "h264"))
                .addGetParameter("audio_codec", new StringExtractor("audio_codec", "mp4a"))
                .addGetParameter("content_encoding", new StringExtractor("content_encoding", ""))
                .addGetParameter("screen_width", new IntExtractor("screen_width"))
                .addGetParameter("screen_height", new IntExtractor("screen_height"))
                .addGetParameter("region", new StringExtractor("region"))
                .addGetParameter("no_recent", new BoolExtractor("no_recent", false))
                .addGetParameter("vcas", new VCASIdExtractor())
                .addGetParameter("start_date", new StringExtractor("start_date"))
                .addGetParameter("end_date", new StringExtractor("end_date"))
                .addPageField("stream", "item", Stream.class);
    }
}
