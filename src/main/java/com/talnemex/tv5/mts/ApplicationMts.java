/*
 * Finishes app startup after the base class has set up. It runs the init receiver, connects the
 * push library to the "main" activity, this package's data handler and its registration helper,
 * and listens for local "STBAvailable" broadcasts that switch sharing on or off. Sharing is forced
 * off on first launch, and preference defaults are applied from the settings XML. Loading vote
 * settings and caching the push registration URL wait until the app first comes to the foreground.
 */
package com.talnemex.tv5.mts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norvolin.tv.push.v2.interfaces.PushManager;
import com.norvolin.tv.push.v2.interfaces.PushTokenManager;
import com.norvolin.tv.vote.UserVoteHelper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.activity.MtsSendActivity;
import com.talnemex.tv5.cattani.data.VoteParams;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

public class ApplicationMts extends ApplicationCattani {

	private static final String FIRST_TIME = "first_time";

	@Override
	public void onCreate() {
		super.onCreate();

		// The receiver is called directly on the current thread with a null intent, so it runs
		// before any push wiring below rather than when a broadcast arrives.
		new ApplicationInit().onReceive(this, null);

		PushManager.getInstance().registerPushDataHandlingActivity(getActivityClass("main"));
		PushManager.getInstance().setPushDataHandler(new MtsPushDataHandler());
		PushTokenManager.getInstance().setPushTokenRegistrationCallback(new MtsPushRegistrationHelper());

		IntentFilter filter = new IntentFilter("STBAvailable");
		TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra reads as false and so turns sharing off.
				MtsSendActivity.switchSharingState(intent.getBooleanExtra("STBAvailable", false));
			}
		}, filter);

		// The default of true marks a first launch. The flag is cleared before sharing is switched
		// off, so this branch runs once for each preferences store.
		if (PreferenceUtil.getBool(FIRST_TIME, true)) {
			PreferenceUtil.putBool(FIRST_TIME, false);
			MtsSendActivity.switchSharingState(false);
		}

		// The callback removes itself after its first onForeground, so later foreground switches
		// do not reload anything.
		ForegroundBackgroundSwitchHandler.getInstance().addCallback(new VoteAndPushInitializer());

		// With readAgain false, the XML defaults are applied only if this call has not already run
		// for these preferences, and values the user has set are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
	}

	/**
	 * Runs once, on the first switch to foreground, because it unregisters itself at the end of
	 * onForeground.
	 */
	private class VoteAndPushInitializer extends ForegroundBackgroundSwitchHandler.AbstractCallback {

		@Override
		public void onForeground(Activity activity) {
			loadUserVoteSettings();
			savePushRegistrationUrl();

			// Only needed on the first switch to foreground
			ForegroundBackgroundSwitchHandler.getInstance().removeCallback(this);
		}

		private void savePushRegistrationUrl() {
			// MtsPushRegistrationHelper.getUrl reads this cached value, and while it is still
			// empty that method falls back to the async config.
			PreferenceUtil.setString("push_registration_url", ConfigManager.getInstance().getConfig().getPushRegistrationUrl());
		}
	}

	/**
	 * Subscribes to the VOTE_PARAMS loader and passes the six vote fields to UserVoteHelper. A
	 * bundle whose "data" parcelable is null is skipped without any change.
	 */
	private void loadUserVoteSettings() {
		TvApplication.getInstance()
				.getBundleFromLoader(Loaders.VOTE_PARAMS, null)
				.subscribe(new LogErrorSubscriber<Bundle>() {
					@Override
					public void onNext(Bundle bundle) {
						VoteParams voteParams = bundle.getParcelable("data");

						if (voteParams != null) {
							UserVoteHelper.getInstance().applyVoteSettings(
									voteParams.getRevision(),
									voteParams.getAppRunTimesCount(),
									voteParams.getWatchTimesCount(),
									voteParams.getMinWatchTimeForCount(),
									voteParams.getWatchTimeInterval(),
									voteParams.isWifiOnly()
							);
						}
					}
				});
	}
}
