/*
 * Handles push payloads. Messages are shown as dialogs on the main thread, and a request to open
 * content is routed by its type string. Series, movies and channels are first loaded through
 * loaders and then announced with a local broadcast, or a "not available" dialog appears when the
 * load reports HTTP 404. Other types go through ShowPage. Internal web pages become a local
 * "web_view" broadcast, while external ones are left to the base handler.
 */
package com.talnemex.tv5.mts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norvolin.tv.vote.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.actions.ShowPage;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.utils.Tv5PushDataHandler;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.net.HttpURLConnection;

public class MtsPushDataHandler extends Tv5PushDataHandler {

	/**
	 * Bound to the main looper, so the dialog work is posted to the UI thread whatever thread
	 * delivers the push.
	 */
	private Handler handler;

	public MtsPushDataHandler() {
		super();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected String getPushContentUrl(String id) {
		return ConfigManager.getInstance().getConfig().getPushContentUrl(id);
	}

	@Override
	public void handlePushData(final Bundle data) {
		if (data == null) return;

		// Payloads that are null or have no message end here, and nothing is shown.
		if (!hasMessage(data)) return;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				showDialogInternal(data);
				
			}
		});
	}

	@Override
	protected void openContent(String type, String id) {
		// Putting the constant first in equals means a null type fails every check and reaches the
		// ShowPage branch.
		if ("series".equals(type)) {
			final Bundle args = new Bundle();
			args.putString("id", id);
			TvApplication.getInstance().getBundleFromLoader(Loaders.SINGLE_SERIES, args).subscribe(new LogErrorSubscriber<Bundle>(){
				@Override
				public void onNext(Bundle bundle) {
					handleContent(bundle, "action_show_series");
				}
			});
		} else if ("movie".equals(type) || "channel".equals(type)) {
			final Bundle bundle = new Bundle();
			bundle.putString("type", type);
			bundle.putString("id", id);
            TvApplication.getInstance().getBundleFromLoader(Loaders.CONTENT_ITEM, bundle).subscribe(new LogErrorSubscriber<Bundle>(){
				@Override
				public void onNext(Bundle bundle) {
					handleContent(bundle, "fr_tag_player_with_details");
				}
			});
		} else {
			Intent intent = ShowPage.createIntentForObject(id, type, "");
			// When ShowPage cannot build an intent for this id and type, nothing is sent.
			if (intent != null) {
				TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
			}
		}
	}

	private void handleContent(Bundle bundle, String action) {
		// A missing status reads as 0, which is not 404, so it takes the broadcast path.
		int status = bundle.getInt("status");
		if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			showContentNotAvailable();
		} else {						
			IContent item = bundle.getParcelable("item");
			// The action names the receiver: "action_show_series" for series, or
			// "fr_tag_player_with_details" for movies and channels.
			Intent intentPlay = new Intent(action);
			intentPlay.putExtra("item", item);
			TvLocalBroadcastManager.getInstance().sendBroadcast(intentPlay);
		}
	}
	
	private void showContentNotAvailable() {
		Activity activity = LastStartedActivityLink.getActivity();
		// If no activity has been started yet, the dialog is skipped without any message.
		if (activity != null) {
			new AlertDialog.Builder(activity).setTitle(com.torbedor.tv.mts.R.string.content_not_available).setPositiveButton(R.string.ok, null).show();
		}
	}
	
	@Override
	protected void openWebPage(String url, String message, boolean external) {
		if (external) {
			super.openWebPage(url, message, external);
		} else {
			Intent intent = new Intent("web_view");
			intent.putExtra("url", url);
			TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
		}
	}
	
}
