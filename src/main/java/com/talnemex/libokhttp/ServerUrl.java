/*
 * Keeps the API server URL as a single string preference with an empty default, created on first
 * use. Whenever the preference reports a change, it sends a local broadcast with
 * ACTION_URL_CHANGED so listeners can pick up the new address.
 */
package com.talnemex.libokhttp;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.talnemex.tools.preferences.StringPreference;
import com.talnemex.tools.preferences.TvPreference;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ServerUrl extends StringPreference {
    public static final String ACTION_URL_CHANGED = "action_server_url_preference_changed";
    private static final String PREF_API_SERVER_URL = "pref_api_server_url";

    private static ServerUrl sInstance;

    public static ServerUrl getInstance() {
        // The instance is built on the first call and the same one is returned afterwards.
        if (sInstance == null) {
            sInstance = new ServerUrl(PREF_API_SERVER_URL);
        }

        return sInstance;
    }

    private ServerUrl(@NonNull final String name) {
        super(name, "", new ServerChangedBroadcastNotifier());
    }

    private static final class ServerChangedBroadcastNotifier implements TvPreference.OnPreferenceChangedListener {

        @Override
        public void onPreferenceChanged() {
            // When no broadcast manager instance is returned, the change is not announced.
            final TvLocalBroadcastManager manager = TvLocalBroadcastManager.getInstanceSilent();
            if (manager != null) {
                manager.sendBroadcast(new Intent(ACTION_URL_CHANGED));
            }
        }
    }
}
