/*
 * Sends DIAL application commands as form POSTs to a server's app URL and provides the blocking
 * GET used to read device information. Each command helper fills a map with a COMMAND field and
 * its parameters and hands it to sendPost. sendPost queues the request and only logs the outcome,
 * so callers get no result. A new OkHttpClient is created for every request.
 */
package com.talnemex.libdial.utils;

import androidx.annotation.Nullable;

import com.talnemex.libdial.data.DialServer;
import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DialServerHelper {
    public static final String EXTRA_COMMAND_REMOCON = "REMOCON";
    public static final String EXTRA_COMMAND_BEACON = "BEACON";

    private static final String TAG = "DialHttpRequestHelper";

    /**
     * Returns at once; the response is logged and closed on OkHttp's callback thread, and
     * failures, including an invalid URL caught below, are only logged.
     */
    public static void sendPost(String url, Map<String, String> map) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }

        try {
            Call call = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .post(builder.build())
                            .build()
            );
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogTv.e(TAG, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogTv.d(TAG, response);
                    response.close();
                }
            });
        } catch (Exception e) {
            LogTv.e(TAG, "Failed to post", e);
        }
    }

    @Nullable
    public static Response sendGet(String url) {
        OkHttpClient client = new OkHttpClient();
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = client.newCall(request);
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response == null || !response.isSuccessful()) {
            LogTv.e(TAG, "Failed to get ", response != null ? response.code() + " " + response.body() : null);
            if (response != null) response.close();
            return null;
        }
        return response;
    }

    public static void play(DialServer server, String appId, String userId, String channelId, boolean isVOD) {
        Map<String, String> data = new HashMap<>();
        // The channel id goes under VOD or LIVE, so a live request sends LIVE, USER and
        // COMMAND=PLAY.
        data.put(isVOD ? "VOD" : "LIVE", channelId);
        data.put("USER", userId);
        data.put("COMMAND", "PLAY");
        sendPost(server.getAppUrl(appId), data);
    }

    public static void stop(DialServer server, String appId) {
        Map<String, String> data = new HashMap<>();
        data.put("COMMAND", "STOP");
        sendPost(server.getAppUrl(appId), data);
    }

    public static void remocon(DialServer server, String appId) {
        Map<String, String> data = new HashMap<>();
        data.put("COMMAND", EXTRA_COMMAND_REMOCON);
        sendPost(server.getAppUrl(appId), data);
    }

    /**
     * pos is sent as POSITION exactly as given, next to COMMAND=BEACON.
     */
    public static void beacon(DialServer server, String appId, String pos) {
        Map<String, String> data = new HashMap<>();
        data.put("POSITION", pos);
        data.put("COMMAND", EXTRA_COMMAND_BEACON);
        sendPost(server.getAppUrl(appId), data);
    }
}
