/*
 * Builds request URLs from a base URL held in a string preference and a path read from a string
 * resource. The path is formatted with the arguments extracted from the request Bundle.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.libokhttp.ServerUrl;
import com.talnemex.tools.preferences.StringPreference;
import com.talnemex.utils.LogTv;

import java.net.URL;

public class ResourceUrlProvider extends UrlProvider {

    private final int mPathRes;
    private final StringPreference mBaseUrlPreference;

    /**
     * Uses the ServerUrl instance as the preference that holds the base URL.
     */
    public ResourceUrlProvider(int pathRes) {
        this(ServerUrl.getInstance(), pathRes);
    }

    public ResourceUrlProvider(final StringPreference baseUrlPreference, final int pathRes) {
        this.mBaseUrlPreference = baseUrlPreference;
        this.mPathRes = pathRes;
    }

    /**
     * Returns null, after logging, when the preference value cannot be parsed as a URL.
     */
    protected URL getBaseUrl(Context context) {
        try {
            return new URL(getBaseUrlString(context));
        } catch (Exception e) {
            LogTv.e(this, e);
            return null;
        }
    }

    protected String getBaseUrlString(Context context) {
        return mBaseUrlPreference.getValue();
    }

    /**
     * The arguments fill the format specifiers of the string resource in order.
     */
    protected String getPath(Context context, Bundle args) {
        Object[] pathArgs = getArgsArray(args);
        return context.getString(mPathRes, pathArgs);
    }

    @Override
    public String getUrl(Context context, Bundle args) {
        return format(getBaseUrl(context), getPath(context, args));
    }

}
