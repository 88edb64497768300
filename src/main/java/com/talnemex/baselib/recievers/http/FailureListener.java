package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

/**
 * Told when a request could not be made or answered; gets the request's extras.
 */
public interface FailureListener
{
    void onFailure(Bundle metaData);
}
