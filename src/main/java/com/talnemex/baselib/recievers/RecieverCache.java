/*
 * Caches page bundles by URL in an LruBundlesCache. onReceive stores the "bundle" extra of a
 * broadcast under its "url" extra. getCachedPage reads entries back. Removal writes Bundle.EMPTY
 * as a marker and clears the URL's caching tag. A read that finds an empty bundle, or that fails,
 * reports a miss and also clears the tag.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.LruBundlesCache;
import com.talnemex.utils.http.CachingHeaders;

public class RecieverCache extends BroadcastReceiver {
    public static final String KEY_IS_CACHED         = "cached";

    private final LruBundlesCache mCache;

    private final CachingHeaders mCachingHeaders;

    public RecieverCache() {
        mCache = new LruBundlesCache(16);
        mCachingHeaders = CachingHeaders.get();
    }

    public synchronized Bundle getCachedPage(String url) {
        try {
            Bundle bundle = mCache.getByUrl(url);
            // Treats an empty bundle, such as the removal marker, as a miss. A null from the cache
            // throws here and ends in the catch, which also returns null.
            if (bundle.isEmpty()) {
                bundle = null;
                mCachingHeaders.setTag(url, null);
            }
            return bundle;
        } catch (Throwable th) {
            LogTv.e(th);
            mCachingHeaders.setTag(url, null);
        }
        return null;
    }

    /**
     * Subclasses can override this to take the page data from the intent in another way.
     */
    protected Bundle getData(Intent intent) {
        return intent.getBundleExtra("bundle");
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // Broadcasts flagged as cached are ignored, so they never overwrite stored entries.
        if (intent.getBooleanExtra(KEY_IS_CACHED, false)) {
            return;
        }

        Bundle bundle = getData(intent);
        String url = intent.getStringExtra("url");
        savePage(bundle, url);
    }

    public void removePageFromCache(String url) {
        // Stores a marker rather than deleting the entry, and getCachedPage later reports the
        // marker as absent.
        mCache.putByUrl(url, Bundle.EMPTY);
        mCachingHeaders.setTag(url, null);
    }

    protected void savePage(Bundle bundle, String url) {
        // A null or empty URL is ignored, so such pages are never cached.
        if (TextUtils.isEmpty(url)) return;

        mCache.putByUrl(url, bundle);
    }

    /**
     * Delegates persistence of every entry to the cache.
     */
    public void serializeAll() {
        mCache.serializeAll();
    }
}
