package com.norvolin.tv.push.v2.interfaces;

import rx.Single;

/**
 * Source of the push service's token for this device.
 */
public interface PushTokenProvider {
    /**
     * Emits the current token (null when the service has none), or an error when it cannot be
     * fetched.
     */
    Single<String> getToken();
}
