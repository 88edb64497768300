package com.norvolin.tv.push.v2.interfaces;

/**
 * Registers a push token with the app's backend. PushTokenManager calls it off the main thread.
 */
public interface PushTokenRegistrationCallback {
    void registerPushToken(String token);
}
