/*
 * Hooks LoaderTask uses to read and store results around each load.
 */
package com.talnemex.tv5.loaders;

import android.os.Bundle;

public interface PreloadCache {
    public Bundle getData(Bundle args);
    public void cacheData(Bundle result);
}
