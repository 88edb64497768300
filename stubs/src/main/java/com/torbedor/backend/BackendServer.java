/*
 * Stand-in for the operator's content backend, which cannot be reached here: a small replacement
 * server that the app's own HTTP code (Retrofit JSON:API client, loader system, heartbeat, push,
 * web views) talks to on a loopback port. Answers are computed from backend/catalogue.json and the
 * per-run state in Store; every absolute URL it hands out is built from the address it was reached
 * on, so nothing points outside this machine.
 *
 * In-process:  BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT); ... server.stop();
 * Standalone:  mvn -B -q -pl stubs -am process-classes -Dbackend.port=18080   (see the README)
 */
package com.torbedor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torbedor.backend.Http.Req;
import com.torbedor.backend.Http.Resp;
import com.torbedor.backend.Http.Router;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendServer {
    /** The port the app's server_url resource names: http://127.0.0.1:18080/ */
    public static final int DEFAULT_PORT = 18080;

    private final Catalogue catalogue = new Catalogue();
    private final Store store = new Store();
    private final Router router = new Router();
    private final HttpServer server;
    private final ExecutorService pool;
    private final boolean log = Boolean.getBoolean("backend.log");

    private BackendServer(int port) throws IOException {
        final ClientApi client = new ClientApi(catalogue, store);
        client.routes(router);
        new ContentApi(catalogue, client).routes(router);
        new Extras(catalogue, store).routes(router);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        final AtomicInteger threads = new AtomicInteger();
        pool = Executors.newFixedThreadPool(8, r -> {
            final Thread t = new Thread(r, "backend-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The SMS code last sent to a phone (any common notation), or null when none was sent. */
    public String smsCodeFor(String phone) {
        synchronized (store) {
            final Store.User user = store.usersByPhone.get(Store.normalizePhone(phone));
            return user == null ? null : user.smsCode;
        }
    }

    /** The push registrations received (parameters of each, one per device). */
    public List<Map<String, String>> pushRegistrations() {
        synchronized (store) {
            return new ArrayList<>(store.pushRegistrations);
        }
    }

    /**
     * Switches the billing stand-in to paid (subscriptions become active, purchases available, web
     * payments succeed). Package-private: only test code in this package (among the tests) calls
     * it; in every run of the program nothing is ever paid.
     */
    void setBillingPaidForTests(boolean paid) {
        synchronized (store) {
            store.billingPaid = paid;
        }
    }

    /** The requests of stream playlists (path, session, time in ms), oldest first: playback and its on-pause pings. */
    public List<Map<String, String>> pings() {
        synchronized (store) {
            return new ArrayList<>(store.pings);
        }
    }

    /** The log uploads received (query parameters and body size of each), oldest first. */
    public java.util.List<Map<String, String>> logUploads() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.feedback);
        }
    }

    /** For tests only: the phone number the "mobile network" reports (msisdn call, quick login); "" = none. */
    public void setNetworkMsisdnForTests(String phone) {
        synchronized (store) {
            final String normalized = Store.normalizePhone(phone);
            store.networkMsisdn = normalized == null ? "" : normalized;
        }
    }

    private String baseFor(HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.matches("(127\\.0\\.0\\.1|localhost|\\[::1\\])(:\\d+)?")) {
            return "http://" + host + "/";
        }
        return baseUrl();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] body = in.readAllBytes();
            final Req req = new Req(exchange.getRequestMethod().toUpperCase(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body, baseFor(exchange));
            synchronized (store) {
                try {
                    resp = router.dispatch(req);
                } catch (ClientApi.Reject reject) {
                    resp = reject.resp;
                }
            }
            if (resp == null) {
                resp = Resp.notFound(req.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.error(500, "server_error", "server_error", "Внутренняя ошибка сервера");
        }
        if (log) {
            System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + resp.status);
        }
        if (resp.type != null) {
            exchange.getResponseHeaders().set("Content-Type", resp.type);
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        for (Map.Entry<String, String> header : resp.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        final boolean noBody = resp.status == 204 || resp.status == 304 || "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resp.body);
            }
        }
        exchange.close();
    }

    /** Standalone run: port from the first argument, -Dbackend.port or DEFAULT_PORT; runs until stopped. */
    public static void main(String[] args) throws Exception {
        final String arg = args.length > 0 ? args[0] : System.getProperty("backend.port", String.valueOf(DEFAULT_PORT));
        final BackendServer server = start(Integer.parseInt(arg.trim()));
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        System.out.println("Backend stand-in listening on " + server.baseUrl() + " (Ctrl-C stops it)");
        while (!stopped.await(1, TimeUnit.HOURS)) {
            // keeps the program alive until it is stopped
        }
    }
}
