// Stand-in for the Facebook SDK's AppLinkData. The Facebook SDK is an ad-measurement service and is
// not rebuilt here: there is no ad campaign that could have left a deferred link, so the handler is
// told there is none.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    /** Receives the deferred app link, or null when there is none. */
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri mTargetUri;
    private final String mPromotionCode;
    private final String mRef;

    private AppLinkData(Uri targetUri, String promotionCode, String ref) {
        mTargetUri = targetUri;
        mPromotionCode = promotionCode;
        mRef = ref;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }

    public String getPromotionCode() {
        return mPromotionCode;
    }

    public String getRef() {
        return mRef;
    }
}
