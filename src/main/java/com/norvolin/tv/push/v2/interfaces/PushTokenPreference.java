package com.norvolin.tv.push.v2.interfaces;

import androidx.annotation.NonNull;

import com.talnemex.tools.preferences.StringPreference;

/**
 * The last registered push token, stored in the app's preferences; empty when none was
 * registered.
 */
class PushTokenPreference extends StringPreference {

    PushTokenPreference(@NonNull String preferenceKey) {
        super(preferenceKey);
    }
}
