/*
 * Opens plan details only through UserAuthProvider.authorizeIfNeededAndRun. It either runs
 * openPlanDetails or shows the fullscreen login, depending on authorization. The login is given
 * "action_plan_details" and the original extras, the same pair the direct path broadcasts.
 */
package com.talnemex.tv5.cattani.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.utils.TvLocalBroadcastManager;

public class PlanDetailsLoginReceiver extends BaseReceiverTv5 {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // Both callbacks capture the same extras bundle, so either path sees what the caller sent.
        final Runnable showLoginDialog = new Runnable() {
            @Override
            public void run() {
                LoginFullscreen.show("action_plan_details", extras);
            }
        };

        UserAuthProvider.getInstance().authorizeIfNeededAndRun(new Runnable() {
            @Override
            public void run() {
                openPlanDetails(extras);
            }
        }, showLoginDialog);
    }

    private void openPlanDetails(Bundle args) {
        Intent intent = new Intent("action_plan_details");
        // Incoming extras, e.g. a "group_id" from a banner, are forwarded unchanged to the plan
        // details screen.
        intent.putExtras(args);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }
}
