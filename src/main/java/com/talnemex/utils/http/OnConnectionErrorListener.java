package com.talnemex.utils.http;

/**
 * Told when a request fails because the host cannot be reached.
 */
public interface OnConnectionErrorListener
{
    void onConnectionError();
}
