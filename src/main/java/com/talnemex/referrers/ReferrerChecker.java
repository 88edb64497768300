/*
 * Resolves a short referrer name from the package of a broadcast receiver registered for one of a
 * list of intent actions, and caches it in a lazily created singleton. Both public getters go
 * through getReferrerNameWithCheck, which queries the package manager only when nothing is cached
 * or the "current app only" flag differs from the last lookup. getReferrerInfo tries the actions
 * in list order and stops at the first that getResolveInfo resolves, and getResolveInfo reads
 * mCheckAppPackage to decide whether a foreign package may win. Adding an action clears the cache
 * so the next call queries again.
 */
package com.talnemex.referrers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ReferrerChecker {

    public final static String ACTION_REFERRER_RESOLVE = "com.talnemex.referrers.intent.ACTION_REFERRER_RESOLVE";
    public final static String ACTION_AMEDIA_BACKWARD_COMPATIBLE = "com.talnemex.tv4.amedia.talnemex_referer_v1";

    /**
     * Cached when no receiver resolves; being non-null, it keeps later calls from querying again
     * until clean() runs or the flag changes.
     */
    private final static String VALUE_UNKNOWN = "";

    private String mReferrerName;
    /**
     * Part of the cache key and read by getResolveInfo, so it must be set before getReferrerInfo
     * runs.
     */
    private boolean mCheckAppPackage;

    private static ReferrerChecker sInstance;

    /**
     * Tried in insertion order, so the built-in action always takes priority over added ones.
     */
    private ArrayList<String> mReferrersActions = new ArrayList<String>();

    private ReferrerChecker() {
        mReferrersActions.add(ACTION_REFERRER_RESOLVE);
    }

    private void clean() {
        mReferrerName = null;
    }

    public static ReferrerChecker getInstance() {
        if (sInstance == null) {
            sInstance = new ReferrerChecker();
        }
        return sInstance;
    }

    private String getReferrerNameWithCheck(Context appContext, boolean checkAppPackage) {
        // The cache is kept only for the same flag value; switching between the two public getters
        // forces a new lookup each time.
        if (mReferrerName == null || mCheckAppPackage != checkAppPackage) {
            mCheckAppPackage = checkAppPackage;
            ResolveInfo info = null;
            mReferrerName = null;
            info = getReferrerInfo(appContext.getApplicationContext());
            if (info != null) {
                final String packageName = info.activityInfo.packageName;
                // For a package "com.example.partner" the last dot is at 11, so the name is
                // "partner"; with no dot lastIndexOf gives -1, +1 makes 0, and the whole package
                // is kept.
                int dotPosition = packageName.lastIndexOf(".") + 1;
                mReferrerName = packageName.substring(dotPosition);
            }
            if (mReferrerName == null) {
                mReferrerName = VALUE_UNKNOWN;
            }
        }
        return mReferrerName;
    }

    private ResolveInfo getReferrerInfo(Context appContext) {
        ResolveInfo info = null;
        for (String action : mReferrersActions) {
            info = getResolveInfo(appContext, action);
            if (info != null) {
                break;
            }
        }
        return info;
    }

    private ResolveInfo getResolveInfo(Context appContext, String action) {
        ResolveInfo infoResult = null;
        Intent intent = new Intent(action);
        List<ResolveInfo> generalList = appContext.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (generalList != null && !generalList.isEmpty()) {
            // Fallback when no receiver belongs to this app; the loop below overwrites it with the
            // last matching receiver.
            ResolveInfo infoFirst = generalList.get(0);
            String localPackage = appContext.getPackageName();
            for (ResolveInfo info : generalList) {
                // Prefix match, so receivers in packages such as "<app>.plugin" count as local
                // too.
                if (info.activityInfo.packageName.startsWith(localPackage)) {
                    infoResult = info;
                    infoFirst = info;
                }
            }
            // Without the check the result is the last local receiver or else the first in the
            // list; with it, the result stays null when no receiver is local.
            if (!mCheckAppPackage) {
                infoResult = infoFirst;
            }
        }
        return infoResult;
    }

    public void checkAdditionalReferrerAction(String action) {
        mReferrersActions.add(action);
        // Drops the cached name so the new action is considered on the next lookup.
        clean();
    }

    public String getReferrerName(Context appContext) {
        return getReferrerNameWithCheck(appContext, false);
    }

    public String getReferrerNameForCurrentAppOnly(Context appContext) {
        return getReferrerNameWithCheck(appContext, true);
    }
}
