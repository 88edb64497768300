package com.talnemex.utils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Query string helpers: parse and format (those of HttpClient) and encoding of a single value.
 */
public class URLEncodedUtils extends org.apache.http.client.utils.URLEncodedUtils {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Form-encodes one value ("a b&c" gives "a+b%26c"). Callers pass a charset every platform has
     * (UTF_8), so an unknown one is an argument error.
     */
    public static String encode(final String value, final String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
