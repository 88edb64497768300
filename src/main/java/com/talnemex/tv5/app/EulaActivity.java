/*
 * Routes the main-activity launch to PageManager's start page and broadcasts ACTION_REQUEST_CONFIG
 * once its base onCreate has run.
 */
package com.talnemex.tv5.app;

import android.content.Intent;
import android.os.Bundle;

import com.talnemex.tv5.activity.EulaActivityBase;
import com.talnemex.tv5.pages.PageManager;

public abstract class EulaActivity extends EulaActivityBase {

    @Override
	protected void launchMainActivity() {
        PageManager.getInstance().showStart(this);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        sendLocalBroadcast(new Intent(ApplicationInit.ACTION_REQUEST_CONFIG));
	}
}
