/*
 * Base for classes that build a request URL from a Bundle of arguments. Extractors, added in order
 * through addUrlArg or setUrlArgs, each pull one value from the bundle. getArgsArray turns those
 * values into URL-encoded positional arguments, and format joins an addition onto a base URL
 * through Util.convertUrl.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.loaders.extractors.ParamExtractor;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.URLEncodedUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class UrlProvider {

    protected List<ParamExtractor> mUrlArgs;

    /**
     * Creates the list on first use and returns this so calls can be chained.
     */
    public UrlProvider addUrlArg(ParamExtractor extractor) {
        if (mUrlArgs == null) {
            mUrlArgs = new ArrayList<>();
        }
        mUrlArgs.add(extractor);
        return this;
    }

    /**
     * Returns null when addition is empty, or when the conversion throws, in which case the
     * exception is logged.
     */
    protected String format(URL url, String addition) {
        String toReturn = null;
        if (TextUtils.isEmpty(addition)) {
            return toReturn;
        }

        try {
            toReturn = Util.convertUrl(url, addition);
        } catch (Exception e) {
            LogTv.e(this, e);
        }

        return toReturn;
    }

    protected Object[] getArgsArray(Bundle args) {
        List<Object> params = new ArrayList<>();
        if (mUrlArgs == null) {
            return new Object[]{};
        }

        for (ParamExtractor urlArg : mUrlArgs) {
            String value = urlArg.extract(args);
            // Empty or null values become empty strings, so each position still matches its
            // extractor.
            if (TextUtils.isEmpty(value)) {
                params.add("");
                continue;
            }

            // Values are encoded with UTF-8.
            params.add(URLEncodedUtils.encode(value, URLEncodedUtils.UTF_8.name()));
        }
        return params.toArray();
    }

    public abstract String getUrl(Context context, Bundle args);

    /**
     * Replaces any extractors added so far with the given list itself.
     */
    public void setUrlArgs(List<ParamExtractor> params) {
        mUrlArgs = params;
    }
}
