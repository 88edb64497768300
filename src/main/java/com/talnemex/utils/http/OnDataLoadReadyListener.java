package com.talnemex.utils.http;

import android.os.Bundle;

import org.apache.http.HttpResponse;

import java.io.InputStream;

/**
 * Receives the outcome of a download: status code, response, body stream (null when there is none) and the task's extras.
 */
public interface OnDataLoadReadyListener
{
    void onDownloadComplete(int returnCode, HttpResponse response, InputStream inputStream, Bundle params);
}
