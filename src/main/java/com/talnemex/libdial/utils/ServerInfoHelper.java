/*
 * Loads a DIAL device description and parses it into a DialServer. loadServerInfo fetches the
 * advertisement's location with a blocking GET and passes the response to parseServerData.
 * parseServerData takes the Application-URL header as the apps URL and copies friendlyName, UDN,
 * manufacturer and modelName text from the XML. checkServerApp checks whether the server answers
 * for an app id.
 */
package com.talnemex.libdial.utils;

import androidx.annotation.Nullable;

import com.talnemex.libdial.data.DialServer;
import com.talnemex.libdial.discovering.BroadcastAdvertisement;
import com.talnemex.utils.LogTv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerInfoHelper {
    private static final String TAG = "Dial.ServerInfoHelper";

    private static final String HEADER_APPLICATION_URL = "Application-URL";

    public static DialServer loadServerInfo(BroadcastAdvertisement advertisement) {
        Response response = DialServerHelper.sendGet(advertisement.getLocation());
        return parseServerData(response, advertisement);
    }

    /**
     * A null app id passes without a request; otherwise true means the GET returned a 2xx status,
     * and the body is closed because only the status matters.
     */
    public static boolean checkServerApp(DialServer server, @Nullable String appId) {
        if (appId == null) return true;
        Response response = DialServerHelper.sendGet(server.getAppUrl(appId));
        if (response == null) return false;
        ResponseBody body = response.body();
        if (body != null) {
            body.close();
        }
        return true;
    }

    @Nullable
    public static DialServer parseServerData(Response response, BroadcastAdvertisement advertisement) {
        if (response == null) return null;

        final DialServer server = new DialServer(advertisement);
        // Without this header the server keeps the apps URL it got from its constructor.
        String appsUrl = response.header(HEADER_APPLICATION_URL);
        if (appsUrl != null) {
            server.setAppsUrl(appsUrl);
        }

        // Element whose text is being read; reset on each end tag so text between elements is not
        // assigned to any field.
        String tagName = null;
        ResponseBody body = null;
        try {
            body = response.body();
            InputStream stream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // do nothing
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (tagName != null) {
                            // With a namespace-aware parser these are local names; if a tag
                            // appears again later, its text overwrites the earlier value.
                            if ("friendlyName".equals(tagName)) {
                                server.setFriendlyName(parser.getText());
                            } else if ("UDN".equals(tagName)) {
                                server.setUuid(parser.getText());
                            } else if ("manufacturer".equals(tagName)) {
                                server.setManufacturer(parser.getText());
                            } else if ("modelName".equals(tagName)) {
                                server.setModelName(parser.getText());
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            stream.close();
        } catch (Throwable t) {
            LogTv.e(TAG, "Server data parsing error", t);
        } finally {
            // Runs on both success and failure, releasing the response that sendGet left open.
            if (body != null) {
                body.close();
            }
        }

        return server;
    }
}
