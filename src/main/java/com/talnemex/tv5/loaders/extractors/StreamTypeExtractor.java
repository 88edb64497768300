/*
 * Chooses the stream protocol in this order: a non-empty protocol from the constructor, then "hls"
 * while a Chromecast is connected, then the bundle value, then "hls" when the key is missing. For
 * example, with no constructor protocol and a connected Chromecast, a bundle value of "dash" is
 * ignored and "hls" is returned.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.MediaRouteConnectionHelper;

public class StreamTypeExtractor extends StringExtractor {

    /**
     * If stream value isn't passed in intent, hls will be used by default
     */
    public static final String DEFAULT_STREAM_PROTOCOL = "hls";
    private String mDefaultProtocol;

    public StreamTypeExtractor(String key) {
        super(key, DEFAULT_STREAM_PROTOCOL);
    }

    public StreamTypeExtractor(final String key, final String defaultProtocol) {
        this(key);
        mDefaultProtocol = defaultProtocol;
    }

    private boolean isChromecastConnected() {
        return MediaRouteConnectionHelper.getInstance().isChromecastConnected();
    }

    @Override
    public String extract(Bundle data) {
        if (!TextUtils.isEmpty(mDefaultProtocol)) {
            return mDefaultProtocol;
        }

        // The connection is checked on each call, so successive requests can get different
        // protocols.
        if (isChromecastConnected()) {
            return DEFAULT_STREAM_PROTOCOL;
        }

        return super.extract(data);
    }
}
