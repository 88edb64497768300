package com.talnemex.utils.http.tasks;

import android.os.Bundle;

/**
 * Told when a content download fails or needs authentication; gets the task's extras.
 */
public interface ContentDownloadEventsListener
{
    void onFailure(Bundle params);

    void onNeedAuth(Bundle params);
}
