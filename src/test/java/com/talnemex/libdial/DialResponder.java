package com.talnemex.libdial;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talnemex.libdial.discovering.DiscoverySettings;
import com.talnemex.utils.PreferenceUtil;


import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;


/**
 * A DIAL set-top box on 127.0.0.1 for the tests: a UDP responder that answers the discovery search
 * with the LOCATION of its HTTP server, which serves the device description, answers for the
 * application "TvApp" and records what is posted to it. {@link #pointDiscoveryHere()} sets the
 * discovery setting to its port.
 */
public class DialResponder implements AutoCloseable {
    /**
     * Used both in the search answer's USN and in the description's UDN, so both name the same
     * device.
     */
    public static final String UDN = "uuid:Box-1";
    /**
     * The Application-URL /apps plus the application name TvApp gives this path.
     */
    private static final String APP_PATH = "/apps/TvApp";

    /** Search requests received */
    public final BlockingQueue<String> searches = new LinkedBlockingQueue<>();
    /** Bodies posted to the application URL */
    public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /** Answers the search while true */
    public volatile boolean answering = true;

    private final DatagramSocket mUdp;
    private final HttpServer mHttp;

    public DialResponder() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Port 0 takes a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        mHttp = HttpServer.create(new InetSocketAddress(local, 0), 0);
        mHttp.createContext("/Device/Desc.xml", this::description);
        mHttp.createContext(APP_PATH, this::app);
        mHttp.start();
        // The UDP port is also chosen free; pointDiscoveryHere stores it so discovery sends its
        // searches here.
        mUdp = new DatagramSocket(0, local);
        Thread thread = new Thread(this::answerSearches, "dial-responder");
        // As a daemon, the thread does not keep the JVM running if close is never called.
        thread.setDaemon(true);
        thread.start();
    }

    /** An address on its HTTP server */
    public String url(String path) {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + path;
    }

    public void pointDiscoveryHere() {
        PreferenceUtil.setString(DiscoverySettings.PREF_DISCOVERY_HOST, "127.0.0.1");
        PreferenceUtil.setInt(DiscoverySettings.PREF_DISCOVERY_PORT, mUdp.getLocalPort());
    }

    private void answerSearches() {
        // One buffer is reused for every datagram, and a datagram longer than 2048 bytes is cut to
        // that length.
        byte[] buffer = new byte[2048];
        while (!mUdp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mUdp.receive(request);
                // Only this datagram's bytes are decoded, not what an earlier, longer one left in
                // the buffer.
                String search = new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8);
                searches.add(search);
                // Every datagram lands in searches first; only those starting with M-SEARCH are
                // answered, and none while answering is false.
                if (!answering || !search.startsWith("M-SEARCH")) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\n"
                        + "LOCATION: " + url("/Device/Desc.xml") + "\r\n"
                        + "ST: urn:dial-multiscreen-org:service:dial:1\r\n"
                        + "USN: " + UDN + "::urn:dial-multiscreen-org:service:dial:1::tvapp\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                // The answer goes back to the address and port the request came from.
                mUdp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException closed) {
                // close makes the blocked receive throw, which ends the thread; any other I/O
                // error ends it as well.
                return;
            }
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        // The Application-URL header, not the XML body, tells the client where applications live.
        exchange.getResponseHeaders().add("Application-URL", url("/apps"));
        reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<device><friendlyName>Living room box</friendlyName><manufacturer>Maker</manufacturer>"
                + "<modelName>Box 2</modelName><UDN>" + UDN + "</UDN></device></root>");
    }

    private void app(HttpExchange exchange) throws IOException {
        // Only POST bodies are recorded; every method gets the same stopped state back.
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        reply(exchange, 200, "<service><name>TvApp</name><state>stopped</state></service>");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length given is the byte count of the UTF-8 body, not its character count.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // Closing the socket first stops the search thread before the HTTP server goes down.
        mUdp.close();
        mHttp.stop(0);
    }
}
