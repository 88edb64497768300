/*
 * Tests ServerInfoHelper.parseServerData on hand-built OkHttp responses, with no network involved.
 * The helper reads the description body into a DialServer and matches elements by name even under
 * a default namespace. It takes the location from the advertisement and builds app URLs from the
 * Application-URL header. A malformed body keeps the fields read before the parse error and leaves
 * the later ones null.
 */
package com.talnemex.libdial.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talnemex.TestApplication;
import com.talnemex.libdial.data.DialServer;
import com.talnemex.libdial.discovering.BroadcastAdvertisement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ServerInfoHelperTest {
    /**
     * Both the request URL and the advertisement carry this value.
     */
    private static final String LOCATION = "http://127.0.0.1:8060/dd.xml";

    /**
     * Wraps xml in a 200 text/xml response to a request for LOCATION. A null applicationUrl leaves
     * the Application-URL header out.
     */
    private static DialServer parse(String applicationUrl, String xml) {
        Response.Builder response = new Response.Builder()
                .request(new Request.Builder().url(LOCATION).build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("text/xml"), xml));
        if (applicationUrl != null) {
            response.header("Application-URL", applicationUrl);
        }
        return ServerInfoHelper.parseServerData(response.build(),
                new BroadcastAdvertisement(LOCATION, InetAddress.getLoopbackAddress(), 8060));
    }

    @Test
    public void descriptionFieldsAreReadByNameInsideNamespacesAndAppUrlComesFromTheHeader() {
        // The root declares a default UPnP namespace, so this passes only if fields are matched by
        // name inside that namespace.
        DialServer server = parse("http://127.0.0.1:8060/apps/",
                "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                        + "  <specVersion><major>1</major></specVersion>\n"
                        + "  <device>\n    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                        + "    <friendlyName>Kitchen box</friendlyName>\n    <manufacturer>Maker</manufacturer>\n"
                        + "    <modelName>Box 2</modelName>\n    <UDN>uuid:1234</UDN>\n  </device>\n</root>");

        assertEquals("Kitchen box", server.getFriendlyName());
        assertEquals("Maker", server.getManufacturer());
        assertEquals("Box 2", server.getModelName());
        assertEquals("uuid:1234", server.getId());
        assertEquals(LOCATION, server.getLocation());
        // The header value already ends in a slash, and the app name is appended to it, giving the
        // apps path followed by TvApp.
        assertEquals("http://127.0.0.1:8060/apps/TvApp", server.getAppUrl("TvApp"));
    }

    @Test
    public void brokenDescriptionKeepsWhatWasReadBeforeTheError() {
        // The device element is never closed, so parsing fails at the closing root tag, after
        // friendlyName and UDN but before modelName.
        DialServer server = parse(null,
                "<root><device><friendlyName>Hall box</friendlyName><UDN>uuid:9</UDN></root>"
                        + "<modelName>never read</modelName>");

        assertEquals("Hall box", server.getFriendlyName());
        assertEquals("uuid:9", server.getId());
        // The field after the error stays null. Because no Application-URL header was sent, so
        // does the apps URL.
        assertNull(server.getModelName());
        assertNull(server.getAppsUrl());
    }
}
