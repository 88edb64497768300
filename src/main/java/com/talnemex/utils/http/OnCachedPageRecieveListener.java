package com.talnemex.utils.http;

import android.os.Bundle;

/**
 * Told when the server answers 304, so the cached page stands; gets the task's extras.
 */
public interface OnCachedPageRecieveListener
{
    void onCachedPageRecieve(Bundle taskExtra);
}
