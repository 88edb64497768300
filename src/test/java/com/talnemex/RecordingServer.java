package com.talnemex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A sink on 127.0.0.1 that answers 204 to every request and keeps "METHOD query body" of each,
 * with the time it came. Its handler touches no Android class.
 */
public final class RecordingServer implements AutoCloseable {

    public static final class Request {
        public final String line;
        public final long atMs;

        Request(String line, long atMs) {
            this.line = line;
            this.atMs = atMs;
        }
    }

    private final HttpServer mServer;
    private final BlockingQueue<Request> mRequests = new LinkedBlockingQueue<>();

    public RecordingServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        mServer.createContext("/", exchange -> {
            final String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            mRequests.add(new Request(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + body, System.currentTimeMillis()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        mServer.start();
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + pathAndQuery;
    }

    /** The next request, or null when none comes within the time. */
    public Request next(long timeoutMs) throws InterruptedException {
        return mRequests.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
