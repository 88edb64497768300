/*
 * Turns each outgoing OkHttp request into a curl command line, logs it under the tag given at
 * construction, then passes the request on to the chain unchanged. toCurl builds the string from
 * the method, the headers, the body and the url, in that order.
 */
package com.talnemex.curllog;

import com.talnemex.utils.LogTv;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request, while logging is on, as the curl command that repeats it.
 */
public class CurlLoggerInterceptor implements Interceptor {

    private final String mTag;

    public CurlLoggerInterceptor(final String tag) {
        mTag = tag;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();
        // The curl string is built only while a logger is active, since toCurl copies the whole
        // body into memory.
        if (LogTv.hasActiveLoggers()) {
            LogTv.d(mTag, toCurl(request));
        }
        return chain.proceed(request);
    }

    static String toCurl(final Request request) throws IOException {
        final StringBuilder curl = new StringBuilder("curl -X ").append(request.method());
        for (String name : request.headers().names()) {
            for (String value : request.headers(name)) {
                curl.append(" -H '").append(name).append(": ").append(value).append('\'');
            }
        }
        if (request.body() != null) {
            if (request.body().contentType() != null) {
                curl.append(" -H 'Content-Type: ").append(request.body().contentType()).append('\'');
            }
            final Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            curl.append(" --data '").append(buffer.readUtf8()).append('\'');
        }
        // The quoted url comes last, e.g. a GET with one header gives curl -X GET -H 'Accept:
        // text/html' followed by the url in quotes.
        return curl.append(" '").append(request.url()).append('\'').toString();
    }
}
