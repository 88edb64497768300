/*
 * Command that opens the launcher activity of a fixed package from the last started activity, or,
 * when the package manager gives no launch intent for it, opens that package's store page through
 * a market URI. It ignores its arguments and does nothing when no activity is currently linked.
 */
package com.talnemex.tools.dev.console.commands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.talnemex.utils.lifecycle.LastStartedActivityLink;

public final class RunPlayerTest implements Command {
    private static final String TEST_APP_NAME = "com.talnemex.test";
    private static final String TEST_APP_MARKET_NAME = "market://details?id=" + TEST_APP_NAME;

    @Override
    public void run(String textArgs) {
        final Activity activity = LastStartedActivityLink.getActivity();
        if (activity != null) {
            final PackageManager packageManager = activity.getPackageManager();
            // An ActivityNotFoundException, for example when nothing handles the market URI, is
            // swallowed, so the command just has no effect.
            try {
                // Null when the package isn't installed or has no launcher activity, which leads
                // to the store branch.
                final Intent intent = packageManager.getLaunchIntentForPackage(TEST_APP_NAME);
                if (intent != null) {
                    activity.startActivity(intent);
                } else {
                    final Intent intentGoto = new Intent(Intent.ACTION_VIEW);
                    intentGoto.setData(Uri.parse(TEST_APP_MARKET_NAME));
                    // Starts the store screen in its own task rather than on top of the current
                    // one.
                    intentGoto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intentGoto);
                }
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
