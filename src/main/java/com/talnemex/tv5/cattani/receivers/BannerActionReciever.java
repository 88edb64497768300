/*
 * Turns a banner click, delivered as a BannerAction under "action", into navigation. For resource
 * "url", the action id is opened as a VIEW intent from the last started activity when
 * "default_browser" is "true" or the id begins with the app's deeplink scheme. Any other "url"
 * action asks for an in-app web view of the data's "url". Every other resource becomes a local
 * broadcast for the series, plan, collection or player-with-details screen.
 */
package com.talnemex.tv5.cattani.receivers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv5.app.recievers.BaseReceiverTv5;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.BannerAction;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

public class BannerActionReciever extends BaseReceiverTv5 {
    /**
     * Local broadcast manager that carries every in-app navigation request this receiver sends.
     */
    private final TvLocalBroadcastManager mLocal;
    private final LastActivityFoundCallback mActivity;


    public BannerActionReciever(TvLocalBroadcastManager local, LastActivityFoundCallback activity) {
        mLocal = local;
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BannerAction action = intent.getParcelableExtra("action");
        if (action != null) {
            handleAction(action);
        }
    }

    private void handleAction(BannerAction action) {
        if ("url".equals(action.getResource())) {
            String actionId = action.getActionId();
            boolean openInBrowser = "true".equals(action.getData().getString("default_browser"));

            // An id with the app's own scheme, e.g. "<scheme>://movie/42", is started as a VIEW
            // intent just like a browser link rather than being loaded in a web view.
            if (openInBrowser || actionId.startsWith(ApplicationBase.getInstance().getApplicationContext().getString(R.string.deeplink_scheme))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionId));
                try {
                    LastStartedActivityLink.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException exc) {
                    LogTv.e(this, exc);
                }
            } else {
                startWebViewFragment(action);
            }
        } else {
            openContent(action);
        }
    }

    private void openContent(BannerAction action) {
        Intent intent;
        if ("series".equals(action.getResource())) {
            intent = new Intent("action_show_series");
            intent.putExtra("id", action.getActionId());
        } else if ("plan".equals(action.getResource())) {
            intent = new Intent("action_plan_details");
            intent.putExtra("group_id", action.getActionId());
        } else if ("collection".equals(action.getResource())) {
            intent = new Intent("action_show_collection");
            intent.putExtra("id", action.getActionId());
        } else {
            // Any unrecognised resource is passed on as the player's "type", e.g. resource "movie"
            // with id "42" gives type "movie", id "42".
            intent = new Intent("fr_tag_player_with_details");
            intent.putExtra("type", action.getResource());
            intent.putExtra("id", action.getActionId());
        }
        mLocal.sendBroadcast(intent);
    }

    private void startWebViewFragment(BannerAction action) {
        // The web view URL is read from the data bundle, not from the action id.
        String url = action.getData().getString("url");
        Intent intent = new Intent("web_view");
        intent.putExtra("url", url);
        try {
            mLocal.sendBroadcast(intent);
        } catch (Exception exc) {
            LogTv.e(this, exc);
        }
    }
}
