package com.talnemex.utils.http;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Told when a task has built its request, before it is sent.
 */
public interface OnHttpRequestCreatedListener
{
    void onHttpRequestCreated(HttpRequestBase request);
}
