// Stand-in for the Cast Companion Library 1.x Utils: media info as a Bundle for intents and back,
// and whether the cast classes can work on the device.
package com.google.sample.castcompanionlibrary.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    private Utils() {
    }

    /**
     * Keys: "contentId", "contentType", "streamType" (int), "duration" (long, ms), and when present
     * "metadata" and "customData" as JSON text.
     */
    public static Bundle fromMediaInfo(MediaInfo info) {
        if (info == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("contentId", info.getContentId());
        bundle.putString("contentType", info.getContentType());
        bundle.putInt("streamType", info.getStreamType());
        bundle.putLong("duration", info.getStreamDuration());
        MediaMetadata metadata = info.getMetadata();
        if (metadata != null) {
            bundle.putString("metadata", metadata.toJson().toString());
        }
        JSONObject customData = info.getCustomData();
        if (customData != null) {
            bundle.putString("customData", customData.toString());
        }
        return bundle;
    }

    /**
     * The media info of a bundle of {@link #fromMediaInfo}; null for a null bundle.
     */
    public static MediaInfo toMediaInfo(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        MediaInfo.Builder builder = new MediaInfo.Builder(bundle.getString("contentId"))
                .setContentType(bundle.getString("contentType"))
                .setStreamType(bundle.getInt("streamType"))
                .setStreamDuration(bundle.getLong("duration"));
        try {
            String metadataJson = bundle.getString("metadata");
            if (metadataJson != null) {
                MediaMetadata metadata = new MediaMetadata();
                metadata.fromJson(new JSONObject(metadataJson));
                builder.setMetadata(metadata);
            }
            String customData = bundle.getString("customData");
            if (customData != null) {
                builder.setCustomData(new JSONObject(customData));
            }
        } catch (JSONException e) {
            Log.w("Utils", "media info bundle with bad JSON", e);
        }
        return builder.build();
    }

    /**
     * Whether the cast classes can work on the device. The library's cast classes need the Google
     * Play services app; this stand-in's work over the MediaRouter alone and need nothing of it,
     * so they work on any device: true, with no dialog to install or update the services.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }
}
