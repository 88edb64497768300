/*
 * Runs each LoaderTask against a JDK HttpServer on a free local port that records the last
 * request's method, raw path and query, body and Accept header, and always answers the same JSON.
 * The base URL reaches the task through a StringPreference, and the api_stream resource gives the
 * path after it. The tests check how URL arguments fill the path, how GET and body parameters are
 * encoded, and how page fields of the answer land in the result Bundle.
 */
package com.talnemex.tv5.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.talnemex.tools.preferences.StringPreference;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.extractors.StringListExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * How a LoaderTask builds its request: the path from the string resource and the URL arguments,
 * the query and body parameters, and the answer's fields under their result keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class LoaderTaskRequestTest {

    private HttpServer mServer;
    private String mBase;
    /**
     * Written on the server's handler thread and read on the test thread after the load returns,
     * hence volatile.
     */
    private volatile String mMethod;
    private volatile String mUri;
    private volatile String mBody;
    private volatile String mAccept;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; it is read back below to build mBase.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mMethod = exchange.getRequestMethod();
            // getRawQuery returns null when the request has no query, which gives the "?null" the
            // PUT test expects.
            mUri = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            mBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mAccept = exchange.getRequestHeaders().getFirst("Accept");
            // Fixed answer: "count" is 3 and there is a nested "stream" object; no field is named
            // "url_missing".
            final byte[] answer = "{\"stream\":{\"url\":\"http://x/1.m3u8\"},\"count\":3}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stopped with no delay so each test's server is closed before the next starts.
        mServer.stop(0);
    }

    /**
     * Shared by the request tests: "type" then "id" fill the path in that order.
     */
    private LoaderTask.Builder builder() {
        return new LoaderTask.Builder()
                .setUrlProvider(new ResourceUrlProvider(new StringPreference("test_base_url", mBase), R.string.api_stream))
                .addUrlArgument(new StringExtractor("type"))
                .addUrlArgument(new StringExtractor("id"));
    }

    @Test
    public void urlArgumentsFillThePathInOrderEncoded() {
        final UrlProvider provider = new ResourceUrlProvider(new StringPreference("test_base_url", mBase), R.string.api_stream)
                .addUrlArg(new StringExtractor("type"))
                .addUrlArg(new StringExtractor("id"));
        final Bundle args = new Bundle();
        args.putString("id", "a/b c");

        // Worked: "type" is absent, so its segment is empty and the path shows "v1//"; "a/b c"
        // becomes "a%2Fb+c", the slash escaped so it stays one segment and the space written as a
        // plus.
        assertEquals(mBase + "v1//a%2Fb+c/stream", provider.getUrl(TvApplication.getInstance(), args));
    }

    @Test
    public void getRequestSkipsEmptyQueryValuesAndRepeatsArrays() {
        final LoaderTask task = builder()
                .addGetParameter("protocol", new StringExtractor("protocol", "hls"))
                .addGetParameter("region", new StringExtractor("region"))
                .addGetParameter("ids", new StringListExtractor("ids"))
                .addPageStringField("url_missing", "none")
                .addPageIntField("count", "total")
                .build();
        final Bundle args = new Bundle();
        args.putString("type", "movies");
        args.putString("id", "m1");
        args.putString("region", "");
        args.putStringArrayList("ids", new ArrayList<>(Arrays.asList("1", "2")));

        final Bundle result = task.loadAndWait(TvApplication.getInstance(), args);

        assertEquals("GET", mMethod);
        // Worked: "protocol" is absent, so its default "hls" is sent; "region" is empty and left
        // out; the list gives "ids[]" (encoded %5B%5D) once per value, 1 then 2.
        assertEquals("/v1/movies/m1/stream?protocol=hls&ids%5B%5D=1&ids%5B%5D=2", mUri);
        assertEquals("application/json", mAccept);
        assertEquals(200, result.getInt("http_status_code"));
        // JSON key first, result key second; a missing string gets its default
        assertEquals(3, result.getInt("total"));
        assertEquals("none", result.getString("url_missing"));
        // assertSame: the result holds the very args Bundle passed in, not a copy.
        assertSame(args, result.getBundle("args"));
    }

    @Test
    public void bodyParametersKeepEmptyValuesAndFollowTheRequestType() {
        // PUT_EXTRACTOR makes the method PUT, and the body parameters travel form-encoded in the
        // order they were added.
        final LoaderTask task = builder()
                .setRequestType(RequestTypeExtractor.PUT_EXTRACTOR)
                .addPostParameter("pin", new StringExtractor("pin"))
                .addPostParameter("comment", new StringExtractor("comment"))
                .addPostParameter("absent", new StringExtractor("absent"))
                .build();
        final Bundle args = new Bundle();
        args.putString("type", "channels");
        args.putString("id", "7");
        args.putString("pin", "1234");
        args.putString("comment", "");

        task.loadAndWait(TvApplication.getInstance(), args);

        assertEquals("PUT", mMethod);
        // No GET parameters are set, so the raw query is null and the recorder writes "?null".
        assertEquals("/v1/channels/7/stream?null", mUri);
        // The empty "comment" is kept as "comment=", while "absent", missing from args, is left
        // out.
        assertEquals("pin=1234&comment=", mBody);
    }
}
