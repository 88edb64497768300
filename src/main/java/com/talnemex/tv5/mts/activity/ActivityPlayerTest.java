/*
 * Runs a playback check. On resume it polls once a second for the FragmentPlayer inside the
 * fragment whose tag is the intent action. The first time the player is found it starts loading
 * the stream, and once the player is playing it waits ten seconds, records a pass in preferences
 * and shows a result dialog. Pausing cancels both pending runnables, and resuming starts the poll
 * again.
 */
package com.talnemex.tv5.mts.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.activity.ActivityMainPlayerPortCattani;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.tv5.mts.fragment.FragmentPageWithPlayer;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.dialogs.WebViewMessageDialog;

public class ActivityPlayerTest extends ActivityMainPlayerPortCattani {

	/**
	 * Time between first seeing playback and showing the result, for example 10000 ms, so the
	 * dialog appears ten seconds after isPlaying first returns true.
	 */
	private static final int CHECK_PLAY_DURATION_MS = 10000;
	private Handler mHandler;
	/**
	 * Never reset, so loadStream runs at most once for each activity instance, even across pause
	 * and resume.
	 */
	private boolean mPlayerCreated = false;
	
	// Polls every second until the player is found and playing
	private final Runnable mCheckPlayerStart = new Runnable() {
		
		@Override
		public void run() {
			FragmentPlayer player = getPlayer();
			if (player != null && player.isPlaying()) {
				// The poll stops here: only mCheckPlay is scheduled, and this runnable is not
				// posted again.
				onPlayerStarted(player);
			} else {
				if (player != null && !mPlayerCreated) {
					mPlayerCreated = true;
					onPlayerCreated(player);
					mHandler.postDelayed(this, 1000);
				} else {
					mHandler.postDelayed(this, 1000);
				}
			}
		}
	};
	private final Runnable mCheckPlay = new Runnable() {
		
		@Override
		public void run() {
			showResultDialog();
		}
	};	
	
	private FragmentPlayer getPlayer() {
		// The intent action doubles as the fragment tag. An empty or missing action gives null,
		// and the poll keeps retrying.
		String tag = getIntent().getAction();
		if (TextUtils.isEmpty(tag)) return null;
		FragmentPageWithPlayer fragment = findFragmentByTag(tag, FragmentPageWithPlayer.class);
		if (fragment == null) return null;
		return fragment.getPlayer();
	}
	
	private void onPlayerCreated(FragmentPlayer player) {
		player.loadStream();
	}
	private void onPlayerStarted(FragmentPlayer player) {
		mHandler.postDelayed(mCheckPlay, CHECK_PLAY_DURATION_MS);
	}
	
	private void showResultDialog() {
		// The pass flag is saved before the dialog shows, so it stays even if the dialog is
		// dismissed with the OK button.
		PreferenceUtil.putBool("player check passed", true);
		String message = getString(R.string.test_drm_result_message, getString(R.string.help));
		TestResultFragment.newInstance(message).show(getSupportFragmentManager(), "tag_custom_message_dialog");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, on the main thread's looper, before onResume first runs the poll that uses
		// it.
		mHandler = new Handler();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mCheckPlayerStart);
		mHandler.removeCallbacks(mCheckPlay);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mCheckPlayerStart.run();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false here and in onCreatePanelMenu keeps this screen from showing any options
		// menu.
		return false;
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}
	
	public static class TestResultFragment extends WebViewMessageDialog {
		
		public static TestResultFragment newInstance(String message) {
			Bundle args = new Bundle();
			args.putString("message", message);
			TestResultFragment fragment = new TestResultFragment();
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public void onBuildDialog(AlertDialog.Builder builder) {
			// The dialog cannot be cancelled, so the user must choose Help (the positive button)
			// or OK (the neutral one).
			builder.setCancelable(false).setNeutralButton(android.R.string.ok, this).setPositiveButton(R.string.help, this);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String error = getArguments().getString("error");
				Intent intent = new Intent("action_faq");
				intent.putExtra("error", error);
				TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
			} else {
				// Any button other than Help, here the neutral OK, finishes the host activity.
				getActivity().finish();
			}
			
		}
		
	}
}
