// Stand-in for the Cast Companion Library 1.x Utils: media info as a Bundle for intents, and the
// check that the services library the cast classes rely on is usable on the device.
package com.google.sample.castcompanionlibrary.utils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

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
     * When the services are missing or out of date and the user can fix that, the platform dialog
     * for it is shown.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(status)) {
            availability.getErrorDialog(activity, status, 0).show();
        }
        return false;
    }
}
