/*
 * Builds a new Apache DefaultHttpClient on every call, with circular redirects allowed and both
 * the connect and the socket read timeout set to 60000 ms, which is one minute.
 */
package com.talnemex.utils.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheHttp
{
    private static int CONNECTION_TIMEOUT = 60000;
    private static int SOCKET_TIMEOUT = 60000;

    /**
     * Each call returns a fresh client, and no instance is kept or reused between calls.
     */
    public synchronized static DefaultHttpClient getHttpClient()
    {
        DefaultHttpClient client = new DefaultHttpClient();

        HttpParams params = client.getParams();
        // Without this flag the client rejects a redirect chain that comes back to a URL it has
        // already visited.
        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

        return client;
    }
}
