package com.talnemex.utils.http.tasks;

import com.talnemex.utils.http.OnCachedPageRecieveListener;

/**
 * A content download listener that is also told of 304 answers.
 */
public interface ContentDownloadCacheListener extends ContentDownloadEventsListener, OnCachedPageRecieveListener
{
}
