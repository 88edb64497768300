/*
 * Routes a profile request by authorization state. An unauthorized user gets the fullscreen login
 * with the caller's "success_action" and extras. An authorized user gets an "action_show_profile"
 * local broadcast.
 */
package com.talnemex.tv5.cattani.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ProfileLoginReceiver extends BaseReceiverTv5 {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogTv.d(this, "ProfileLoginReceiver onReceive()");
        if (!AuthManager.getInstance().isAuthorized()) {
            Bundle args = intent.getExtras();
            // With no extras, both the success action and the args passed to the login are null.
            String successAction = (args != null) ? args.getString("success_action") : null;
            LoginFullscreen.show(successAction, args);
        } else {
            Intent newIntent = new Intent("action_show_profile");
            // The profile screen receives an empty bundle; the incoming extras are not forwarded.
            Bundle newArgs = new Bundle();
            newIntent.putExtras(newArgs);
            TvLocalBroadcastManager.getInstance().sendBroadcast(newIntent);
        }
    }
}
