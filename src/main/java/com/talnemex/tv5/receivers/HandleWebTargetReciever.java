/*
 * Turns one broadcast into at most one activity start, chosen in order: a "bundle" extra wins over
 * any target, an empty target starts nothing, and only then does the browser flag pick an outside
 * viewer over the in-app web page. Every start goes through the context kept by the constructor,
 * and a start with no matching activity is logged instead of thrown.
 */
package com.talnemex.tv5.receivers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.activity.WebViewActivity;
import com.talnemex.utils.LogTv;

/**
 * Handles ".handle_web_target" (ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER): opens the
 * "target" url in the app's WebViewActivity with the EXTRA_TITLE title, or in an outside browser
 * when "default_browser" is true. A "bundle" extra (href, title, event items) goes to the
 * WebViewActivity as it is.
 */
public class HandleWebTargetReciever extends BroadcastReceiver {

    public static final String KEY_TARGET = "target";
    public static final String KEY_DEFAULT_BROWSER = "default_browser";
    public static final String KEY_BUNDLE = "bundle";

    private final Context mContext;

    public HandleWebTargetReciever(Context context) {
        // The application context is kept when there is one, so the receiver does not hold on to
        // the context it was built with.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);
        final String target = intent.getStringExtra(KEY_TARGET);
        final Intent launch;
        if (bundle != null) {
            launch = new Intent(mContext, WebViewActivity.class);
            launch.putExtra(KEY_BUNDLE, bundle);
        } else if (TextUtils.isEmpty(target)) {
            // Reached only without a bundle, when target is null or ""; default_browser is not
            // looked at then, so an empty target with default_browser true still opens nothing.
            return;
        } else if (intent.getBooleanExtra(KEY_DEFAULT_BROWSER, false)) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else {
            launch = new Intent(mContext, WebViewActivity.class);
            launch.setData(Uri.parse(target));
            launch.putExtra(Intent.EXTRA_TITLE, intent.getStringExtra(Intent.EXTRA_TITLE));
        }
        // Needed because mContext is normally the application context, not an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            // Happens, for example, when no installed app handles ACTION_VIEW for the target's
            // scheme.
            LogTv.e(this, e);
        }
    }
}
