package com.norvolin.tv.vote;

import android.app.Activity;

import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

/**
 * Counts each switch of the app to the foreground as an app run.
 */
class AppLaunchListener extends ForegroundBackgroundSwitchHandler.AbstractCallback {

    @Override
    public void onForeground(Activity activity) {
        UserVoteHelper.getInstance().onAppLaunched();
    }
}
