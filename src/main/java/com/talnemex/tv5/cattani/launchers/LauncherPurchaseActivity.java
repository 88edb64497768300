package com.talnemex.tv5.cattani.launchers;

import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.LastActivityFoundCallback;

public class LauncherPurchaseActivity extends BaseRecieverLaunchActivity {

	public LauncherPurchaseActivity(LastActivityFoundCallback last) {
		super(last);
	}

	/**
	 * Starts the class mapped to "purchase", passing the received intent on.
	 */
	@Override
	public void onReceive(Context context, Intent data) {
		launchActivity("purchase", data);
	}
}
