/*
 * Gives loaders a LoaderTask.Builder preset to send the application's user agent as the
 * "http.useragent" header parameter.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;

public class BaseTaskUtils {


    private static class UserAgentExtractor implements ParamExtractor{
        /**
         * Read once when the shared USER_AGENT instance is created. Every extract call returns
         * this value and ignores its arguments.
         */
        private final String mUserAgent = TvApplication.getInstance().getUserAgent().getAsString();

        @Override
        public String extract(Bundle args) {
            return mUserAgent;
        }
    }

    private static final ParamExtractor USER_AGENT = new UserAgentExtractor();


    public static final LoaderTask.Builder initDefaultBuilder(Context context){
        return new LoaderTask.Builder().addHeaderParam("http.useragent", USER_AGENT);
    }
}
